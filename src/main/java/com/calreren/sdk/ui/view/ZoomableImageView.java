/*
 * ImageView that shows a BackgroundImage model's picture, loaded by URL through Volley either as
 * an animated GIF or as a cached or downloaded bitmap, and clipped to rounded corners. A
 * non-zoomable image is laid out from the model's size, position and repeat settings; a zoomable
 * one is panned and pinch-zoomed by touch. attach binds the model, works out the corner radii,
 * applies fit and scale type, and starts the load. Bitmap results come back through
 * onBitmapLoaded, which posts a BitmapApplier to the UI thread. For non-zoomable images, setFrame
 * rebuilds the image matrix from scaleMode and imageFit each time the frame changes.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.fence.ByteArrayRequest;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.ImageCache;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.BackgroundImage;
import com.calreren.sdk.scene.VariableStore;

public class ZoomableImageView extends ImageView implements View.OnTouchListener, ContentSource {

  private static final String TAG = ZoomableImageView.class.getSimpleName();

  /**
   * Binding to the model. It is null before attach and after ImageClearTask runs, and most methods
   * do nothing unless it is attached.
   */
  ViewBinding attachment;
  private GestureDetector gestureDetector;
  private boolean isGif = false;
  private float radiusTopLeft;
  private float radiusTopRight;
  private float radiusBottomRight;
  private float radiusBottomLeft;

  /**
   * clipPath and clipBounds are reset and refilled on each draw, so onDraw creates no new objects
   * per frame.
   */
  Path clipPath = new Path();
  RectF clipBounds = new RectF();
  /**
   * Eight radii in Path.addRoundRect order: x then y for top-left, top-right, bottom-right and
   * bottom-left. It stays null unless at least one corner is above zero.
   */
  private float[] cornerRadii;
  /**
   * Set only through setContentSize. onTouch scales these to find the image's right and bottom
   * edges, and both start at 0.
   */
  private int contentWidth;
  private int contentHeight;
  /**
   * Set by markReleased. onBitmapLoaded and GifLoadCallback stop applying images once it is true.
   */
  boolean released;
  boolean dirty = false;

  /**
   * scaleMode is the parsed image size: applyScaleType maps 1 to CENTER_CROP, 2 to MATRIX, 3 to
   * FIT_XY, and 0 depends on imageFit. imageFit is the parsed position, and setFrame uses it to
   * choose alignment offsets.
   */
  int scaleMode = 0;
  int imageFit = 0;



  // [START] Zoomable information

  private Matrix matrix = new Matrix();
  private Matrix savedMatrix = new Matrix();

  /**
   * Pan limits in pixels, set to the model's width and height. They keep the image's right and
   * bottom edges from being dragged inside the view.
   */
  private int minTranslateX;
  private int minTranslateY;

  private static final int NONE = 0;
  private static final int DRAG = 1;
  private static final int ZOOM = 2;
  /**
   * DRAG after the first finger goes down, ZOOM after a second finger lands more than 10 px away,
   * NONE once any finger lifts.
   */
  private int touchMode = NONE;

  // for drag
  private PointF startPoint = new PointF();

  // for zoom
  private PointF midPoint = new PointF();
  private float startDistance = 1f;

  // for rotate
  private float[] startTouchPoints = null;

  // [END]



  private static float spacing(MotionEvent event) {
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }


  public ZoomableImageView(Context context) {
    super(context);
  }


  /**
   * Reached from the load callbacks, or directly on a cache hit in loadImage. A bitmap whose size
   * was not yet stored writes that size to the settings under the URL. The bitmap itself goes to
   * the view through a posted BitmapApplier, and the model takes the bitmap's size only when
   * hasImage reports true.
   */
  final void onBitmapLoaded(final String key, final Bitmap bitmap, boolean fromCache) {
    if (bitmap != null && !bitmap.isRecycled()) {
      if (!this.released) {
        if (this.attachment != null && this.attachment.isAttached()) {
          final BackgroundImage model = (BackgroundImage) this.attachment.model;
          boolean hasSize = model.hasImage();
          final int textureWidth = bitmap.getWidth();
          final int textureHeight = bitmap.getHeight();

          if (!fromCache) {
            CalrerenCore.getInstance().settings.setSize(key, textureWidth, textureHeight);
          }

          // post an update to the UI thread
          CalrerenCore.getInstance().runOnUiThread(new BitmapApplier(this, model, textureWidth, textureHeight, bitmap));

          if (hasSize) {
            model.setSize(textureWidth, textureHeight);
          }
        }
      }
    }
  }


  /**
   * Returns true only when it set a bitmap drawable as the background; zoomable models return
   * false untouched. A null or recycled argument falls back to the drawing cache. Scale modes 1
   * and 3 return false at once, and mode 2 first scales the bitmap to the model's width and height
   * in pixels.
   */
  boolean applyBackground(Bitmap bitmap) {
    boolean appliedNewBackground = false;


    if (this.attachment != null && this.attachment.isAttached()) {
      BackgroundImage model = (BackgroundImage) this.attachment.model;
      if (!model.isZoomable()) {
        Bitmap localBitmap = bitmap;
        if (localBitmap == null || localBitmap.isRecycled()) {
          localBitmap = this.getDrawingCache();
        }
        if (localBitmap != null && !localBitmap.isRecycled()) {
          this.scaleMode = BackgroundImage.parseSize(model.getImageSize());

          switch (this.scaleMode) {
          case 1:
          case 3:
            return false;
          case 2:
            int targetWidth = CommonUtils.dpToPxInt(CommonUtils.toInt(model.getDimensions().getWidth().getValue()));
            int targetHeight = CommonUtils.dpToPxInt(CommonUtils.toInt(model.getDimensions().getHeight().getValue()));
            localBitmap = CommonUtils.scaleBitmapToFit(localBitmap, targetWidth, targetHeight);
            break;
          default:
            break;
          }

          BitmapDrawable bitmapDrawable =
            new BitmapDrawable(CalrerenCore.getInstance().getActivity().getResources(), localBitmap);
          // Repeat mode 0 means no tiling: the background is cleared and the image is fitted,
          // scaled, reloaded and given alpha as the view's own content, returning false. Modes 1,
          // 2 and 3 tile along x, y or both.
          switch (model.getRepeatMode()) {
          case 0:
            this.setBackground(null);
            this.applyFit();
            this.applyScaleType();
            this.loadImage();
            this.attachment.applyAlpha();
            return appliedNewBackground; // we're done processing
          case 1:
            bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
            break;
          case 2:
            bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
            break;
          case 3:
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            break;
          default:
            break;
          }
          this.setBackground(bitmapDrawable);
          appliedNewBackground = true;
        }
      }
    }
    return appliedNewBackground;
  }

  private void applyFit() {
    if (this.attachment != null && this.attachment.isAttached()) {
      BackgroundImage model = (BackgroundImage) this.attachment.model;
      this.imageFit = BackgroundImage.parsePosition(model.getImagePosition());
      // Turning the drawing cache on keeps getDrawingCache usable as the fallback source in
      // applyBackground.
      this.setWillNotCacheDrawing(false);
      this.requestLayout();
      this.postInvalidate();
    }
  }

  private void applyScaleType() {
    if (this.attachment != null && this.attachment.isAttached()) {
      BackgroundImage model = (BackgroundImage) this.attachment.model;
      if (!model.isZoomable()) {
        this.scaleMode = BackgroundImage.parseSize(model.getImageSize());
        switch (this.scaleMode) {
        case 1:
          this.setScaleType(ScaleType.CENTER_CROP);
          break;
        case 2:
          this.setScaleType(ScaleType.MATRIX);
          break;
        case 3:
          this.setScaleType(ScaleType.FIT_XY);
          break;
        // Mode 0 with position 4 shows the image unscaled under CENTER; any other position uses
        // MATRIX, so the offsets from setFrame apply.
        case 0:
          if (this.imageFit == 4) {
            this.setScaleType(ScaleType.CENTER);
          } else {
            this.setScaleType(ScaleType.MATRIX);
            this.setWillNotCacheDrawing(false);
            this.requestLayout();
            this.postInvalidate();
          }
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Chooses the loader by the source's extension: a .gif is fetched as bytes for GifLoadCallback.
   * Any other source is taken from ImageCache when present, or else downloaded by an ImageRequest
   * with no size limit (0, 0). Empty sources, and sources that isDimensionValue matches for code
   * 138, are not loaded.
   */
  @SuppressWarnings("deprecation")
  private void loadImage() {
    if (this.attachment != null && this.attachment.isAttached()) {
      BackgroundImage model = (BackgroundImage) this.attachment.model;
      String unfilteredUrl = model.getImageSource();
      if (StringUtils.isNotEmpty(unfilteredUrl) && !StringUtils.isDimensionValue(unfilteredUrl, 138)) {
        String imageUrl = VariableStore.resolveUrl(unfilteredUrl);
        isGif = unfilteredUrl.endsWith(".gif");
        if (isGif) {
          ByteArrayRequest gifRequest =
            new ByteArrayRequest(0, imageUrl, new GifLoadCallback(this, imageUrl), new BackgroundErrorListener(this), null);
          ApiClient.getInstance().enqueue(gifRequest);

        } else {
          // Checked before the download so the callback knows whether this URL's size is already
          // stored and can skip storing it again.
          boolean fromCache = CalrerenCore.getInstance().settings.hasSize(imageUrl);
          final Bitmap b = ImageCache.getInstance().get(imageUrl);
          if (b != null) {
            onBitmapLoaded(imageUrl, b, true);
            return;
          }
          com.android.volley.toolbox.ImageRequest request =
            new com.android.volley.toolbox.ImageRequest(imageUrl, new BitmapLoadCallback(this, imageUrl, fromCache), 0, 0, ScaleType.MATRIX,
              null, new ImageErrorListener(this));
          ApiClient.getInstance().enqueue(request);
        }

      }
    }
  }

  @Override
  public final ViewBinding getContent() {
    return this.attachment;
  }


  /**
   * Re-runs only the step that matches the changed property code: 139 runs applyFit, 141 runs
   * applyBackground with no bitmap, 140 runs applyScaleType and 138 runs loadImage. Other codes,
   * and zoomable models, do nothing.
   */
  public final void applyChange(int property) {
    if (this.attachment != null && this.attachment.isAttached()) {
      BackgroundImage model = (BackgroundImage) this.attachment.model;
      if (!model.isZoomable()) {
        if (property == 139) {
          this.applyFit();
        } else if (property == 141) {
          this.applyBackground((Bitmap) null);
        } else if (property == 140) {
          this.applyScaleType();
        } else if (property == 138) {
          this.loadImage();
        }
      }
    }
  }


  /**
   * Needed for the pan edge correction in onTouch; until it is called, both sizes are 0.
   */
  public final void setContentSize(int contentWidth, int contentHeight) {
    this.contentWidth = contentWidth;
    this.contentHeight = contentHeight;
  }

  public final void attach(Activity activity, BackgroundImage model, ViewGroup backgroundParent,
                           android.widget.FrameLayout.LayoutParams layoutParams) {
    this.attachment = new ViewBinding();
    this.attachment.bind(activity, model, this, backgroundParent, layoutParams, true);

    // Radii are computed only when the model reports rounded corners. Below API 18 the view draws
    // in software, because canvas clipPath does not work under hardware acceleration there.
    if (model.getRoundedCorners().hasRoundedCorners()) {
      this.radiusTopLeft = CommonUtils.dpToPxInt(CommonUtils.toInt(model.getRoundedCorners().getTopLeft().getValue()));
      this.radiusTopRight = CommonUtils.dpToPxInt(CommonUtils.toInt(model.getRoundedCorners().getTopRight().getValue()));
      this.radiusBottomRight = CommonUtils.dpToPxInt(CommonUtils.toInt(model.getRoundedCorners().getBottomRight().getValue()));
      this.radiusBottomLeft = CommonUtils.dpToPxInt(CommonUtils.toInt(model.getRoundedCorners().getBottomLeft().getValue()));

      if (CommonUtils.isSdkBelow(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }

      if (this.radiusTopLeft > 0 || this.radiusTopRight > 0 || this.radiusBottomRight > 0 ||
        this.radiusBottomLeft > 0) {
        this.cornerRadii =
          new float[] { this.radiusTopLeft, this.radiusTopLeft, this.radiusTopRight, this.radiusTopRight,
            this.radiusBottomRight, this.radiusBottomRight, this.radiusBottomLeft,
            this.radiusBottomLeft };
      }
    }
    this.applyFit();
    this.applyScaleType();
    this.loadImage();

    // Only zoomable models get the touch listener and the gesture detector, and onTouch depends on
    // that detector being set.
    if (model.isZoomable() && this.attachment != null && this.attachment.isAttached()) {
      this.setOnTouchListener(this);
      // pan and zoom draw through the image matrix, which only the MATRIX scale type uses
      this.setScaleType(ScaleType.MATRIX);

      final int x =  CommonUtils.dpToPxInt(CommonUtils.toInt(this.attachment.model.getDimensions().getWidth().getValue()));
      final int y =  CommonUtils.dpToPxInt(CommonUtils.toInt(this.attachment.model.getDimensions().getHeight().getValue()));

      this.minTranslateX = x;
      this.minTranslateY = y;
      this.gestureDetector =
        new GestureDetector(CalrerenCore.getInstance().getActivity(),
          new GestureListener(this));
    }
  }

  public final void markReleased(boolean released) {
    this.released = true;
  }

  /**
   * When any corner is rounded, the canvas is clipped to a rounded rect as large as the layout
   * params' width and height before the image draws, so nothing is painted outside the arcs.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    if (this.radiusTopLeft > 0 || this.radiusTopRight > 0 || this.radiusBottomRight > 0 ||
      this.radiusBottomLeft > 0) {
      if (this.attachment != null && this.attachment.isAttached() && this.clipBounds != null &&
        this.clipPath != null && this.attachment.layoutParams != null) {
        this.clipBounds.set(0, 0, this.attachment.layoutParams.width, this.attachment.layoutParams.height);
        this.clipPath.reset();
        this.clipPath.addRoundRect(this.clipBounds, this.cornerRadii, android.graphics.Path.Direction.CW);
        canvas.clipPath(this.clipPath);
      }
    }
    try {
      super.onDraw(canvas);
    } catch (Exception e) {
        // drawing failures are ignored
    }
  }


  /**
   * When the gesture detector consumes an event, the matrix is reset to identity, which clears all
   * pan and zoom. Otherwise the event drives the drag and zoom state, and the new matrix is
   * applied to the view.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean handled = false;

    if (this.gestureDetector.onTouchEvent(event)) {
      //skip below if detect double tap
      this.matrix.reset();
      this.setImageMatrix(this.matrix);
    } else {
      PointF curPoint = new PointF();
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
          this.savedMatrix.set(this.matrix);
          this.startPoint.set(event.getX(), event.getY());
          this.touchMode = DRAG;
          this.startTouchPoints = null;
          break;
        case MotionEvent.ACTION_MOVE:
          // Each move starts again from savedMatrix, so the translation is measured from the down
          // point and not added up event by event. For example, a down at (100,100) and a move to
          // (130,90) translate by (30,-10).
          if (this.touchMode == DRAG) {
            this.matrix.set(this.savedMatrix);
            curPoint.set(event.getX(), event.getY());

            float dX = curPoint.x - this.startPoint.x;
            float dY = curPoint.y - this.startPoint.y;
            this.matrix.postTranslate(dX, dY);
            break;
          } else if (this.touchMode == ZOOM) {
            float newDist = spacing(event);
            // Spans of 10 px or less are ignored, so near-touching fingers cause no jump in the
            // ratio. For example, 200 / 100 doubles the image around the midpoint.
            if (newDist > 10f) {
              this.matrix.set(this.savedMatrix);
              float scale = newDist / this.startDistance;
              this.matrix.postScale(scale, scale, this.midPoint.x, this.midPoint.y);
            }
          }
          break;
        case MotionEvent.ACTION_POINTER_DOWN:
          // The second finger starts a zoom only if the two fingers are more than 10 px apart;
          // otherwise the mode stays as it was.
          this.startDistance = spacing(event);
          if (this.startDistance > 10f) {
            this.savedMatrix.set(this.matrix);
            this.midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
            this.touchMode = ZOOM;
          }
          this.startTouchPoints = new float[4];
          this.startTouchPoints[0] = event.getX(0);
          this.startTouchPoints[1] = event.getX(1);
          this.startTouchPoints[2] = event.getY(0);
          this.startTouchPoints[3] = event.getY(1);
          @SuppressWarnings("unused")
          float angle = (float) Math.toDegrees(Math.atan2((event.getY(0) - event.getY(1)), (event.getX(0) - event.getX(1))));
          break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
          this.touchMode = NONE;
          this.startTouchPoints = null;
          // edge correction
          float[] value = new float[9];
          this.matrix.getValues(value);
          float tx = value[2]; // current translateX
          float ty = value[5]; // current translateY
          float sx = value[0]; // current scaleX
          float sy = value[4]; // current scaleY
          float width = this.contentWidth * sx;
          float height = this.contentHeight * sy;
          if (tx > 0) {
            if (ty > 0) this.matrix.postTranslate(-tx, -ty);
            else if (height + ty < this.minTranslateY)
              this.matrix.postTranslate(-tx, this.minTranslateY - (height + ty));
            else this.matrix.postTranslate(-tx, 0);
          } else if (width + tx < this.minTranslateX) {
            if (ty > 0) this.matrix.postTranslate(this.minTranslateX - (width + tx), -ty);
            else if (height + ty < this.minTranslateY)
              this.matrix.postTranslate(this.minTranslateX - (width + tx), this.minTranslateY - (height + ty));
            else this.matrix.postTranslate(this.minTranslateX - (width + tx), 0);
          } else {
            if (ty > 0) this.matrix.postTranslate(0, -ty);
            else if (height + ty < this.minTranslateY)
              this.matrix.postTranslate(0, this.minTranslateY - (height + ty));
          }
          break;
        default:
          break;
      }
      this.setImageMatrix(this.matrix);
      handled = true;
    }

    return handled; // false when the gesture detector consumed the event
  }

  /**
   * Each frame change of a non-zoomable image rebuilds the matrix. Mode 0 keeps scale 1; other
   * modes use the smaller of the width and height ratios so the whole drawable fits. For example,
   * a 200x100 area and a 400x100 drawable give a scale of 0.5.
   */
  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    boolean changed = super.setFrame(l, t, r, b);
    if (this.attachment != null && this.attachment.isAttached()) {
      final BackgroundImage model = (BackgroundImage) this.attachment.model;
      if (!model.isZoomable()) {
        int availW = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int availH = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

        if (availH > 0 && availW > 0 && this.getDrawable() != null) {
          Matrix imageMatrix = new Matrix(this.getImageMatrix());
          int drawableWidth = this.getDrawable().getIntrinsicWidth();
          int drawableHeight = this.getDrawable().getIntrinsicHeight();

          float scaleX = this.scaleMode != 0 ? (float) availW / drawableWidth : 1;
          float scaleY = this.scaleMode != 0 ? (float) availH / drawableHeight : 1;
          float scale = Math.min(scaleX, scaleY);
          imageMatrix.setScale(scale, scale);

          // horizontal and vertical offset depend on the image position
          float dx = 0, dy = 0;
          // These codes center horizontally and the next group aligns right; any other code stays
          // at the left. For example, availW 200 and a drawable 100 wide at scale 1 give dx 50
          // here and dx 100 for code 2.
          switch (this.imageFit) {
            case 1:
            case 4:
            case 7:
            case 10:
            case 11:
            case 13:
              dx = (availW - drawableWidth * scale) / 2.0f;
              break;
            case 2:
            case 5:
            case 9:
            case 14:
              dx = (availW - drawableWidth * scale);
              break;
            default:
              break;
          }

          // Vertical placement works the same way: these codes center, the next group aligns to
          // the bottom, and the rest stay at the top.
          switch (this.imageFit) {
            case 3:
            case 4:
            case 5:
            case 12:
            case 13:
            case 14:
              dy = (availH - drawableHeight * scale) / 2.0f;
              break;
            case 6:
            case 7:
            case 9:
            case 11:
              dy = (availH - drawableHeight * scale);
              break;
            default:
              break;
          }

          imageMatrix.postTranslate(dx, dy);
          this.setImageMatrix(imageMatrix);
        }
      }
    }
    return changed;
  }

}
