/*
 * Dialog with a single-choice spinner over a list of strings plus OK and Cancel buttons. The
 * constructor only stores its arguments. onCreate builds the views, applies the initial selection
 * and wires both buttons to listeners, which report through the shared callback and then dismiss.
 */
package com.calreren.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.calreren.sdk.LayoutIds;
import com.calreren.sdk.ResourceIds;

import java.util.List;

public class SpinnerDialog extends Dialog
{
  private static final String TAG = SpinnerDialog.class.getSimpleName();
  
  /**
   * Package-private so the OK and cancel listeners can report through it.
   */
  SpinnerDialogCallback callback;
  private Context context;
  private List<String> items;
  private int selectedIndex;
  
  public SpinnerDialog(final Context context, 
      final int selected,
      final List<String> items,
      final SpinnerDialogCallback callback)
  {
    super(context);
    
    this.callback = callback;
    this.selectedIndex = selected;
    this.context = context;
    // The list is stored by reference and read only in onCreate, so it must be non-null by the
    // time the dialog is created.
    this.items = items;
  }
  
  @Override
  public void onCreate(final Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.spinnerDialog);

    final Spinner spinner = (Spinner)findViewById(ResourceIds.spinner);
    ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items);
    spinner.setAdapter(adapter);
    
    // An out-of-range index, such as -1 or items.size(), is ignored and the spinner keeps its
    // default first item.
    if (selectedIndex >= 0 && selectedIndex < items.size())
    {
      spinner.setSelection(selectedIndex);
    }

    Button button = (Button)findViewById(ResourceIds.okButton);
    button.setOnClickListener(new SpinnerOkListener(this, spinner));

    button = (Button)findViewById(ResourceIds.cancelButton);
    button.setOnClickListener(new SpinnerCancelListener(this));
  }
}
