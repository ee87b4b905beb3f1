// Stand-in for the barcodescanner library's me.dm7.barcodescanner.zbar.Result (its native decoder
// can't load on the JVM, and there is no camera here). It is a stand-in: a decoded code's contents.
package me.dm7.barcodescanner.zbar;

public final class Result {

    /**
     * Contents only; no barcode format.
     */
    private final String contents;

    Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
