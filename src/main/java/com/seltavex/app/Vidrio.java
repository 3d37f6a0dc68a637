/*
 * Paints a background image scaled to cover the whole view, then repaints a blurred image over the
 * area of each registered panel, clipped to that panel's rounded outline. paneles() stores the
 * panels and hooks scroll and layout listeners, so the frosted areas are redrawn as panels move.
 * Both images are drawn with one shared matrix built from the sharp image, so they line up only if
 * both have the same pixel size.
 */
package com.seltavex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Simula el efecto de vidrio esmerilado usando una versión difuminada de la
 * imagen de fondo. Se pinta el fondo nítido y, para cada vista registrada, se
 * dibuja encima la versión difuminada recortada con su forma redondeada.
 */
public class Vidrio extends View {

    private final Bitmap nitido;
    private final Bitmap borroso;
    private final Paint pintura = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final Path forma = new Path();
    private final RectF rect = new RectF();
    /**
     * Reused on every draw to hold window coordinates without allocating.
     */
    private final int[] windowOrigin = new int[2];
    private final int[] panelOrigin = new int[2];
    private final float radio;
    private View[] paneles = new View[0];

    public Vidrio(Context context, AttributeSet attrs) {
        super(context, attrs);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 has no alpha channel and uses half the memory of ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        nitido = BitmapFactory.decodeResource(getResources(), R.drawable.fondo, opts);
        borroso = BitmapFactory.decodeResource(getResources(), R.drawable.fondo_vidrio, opts);
        // A 22 dp radius in pixels; for example, density 2 gives 44 px.
        radio = 22f * getResources().getDisplayMetrics().density;
    }

    /** Registra las vistas que deben recortarse con esta imagen de fondo. */
    void paneles(View... vistas) {
        this.paneles = vistas;
        ViewTreeObserver observer = getViewTreeObserver();
        // Scrolling moves panels without a new layout, so only this listener triggers a redraw
        // then.
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                invalidate();
            }
        });
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Escala la imagen con recorte central (equivalente a `android:scaleType="centerCrop"`).
        float factor = Math.max(getWidth() / (float) nitido.getWidth(),
                getHeight() / (float) nitido.getHeight());
        // Example: a 1080x1920 view and a 1000x1000 image give factor 1.92 and a 1920 px scaled
        // width, so dx = -420 and dy = 0.
        float dx = (getWidth() - nitido.getWidth() * factor) / 2f;
        float dy = (getHeight() - nitido.getHeight() * factor) / 2f;
        matrix.setScale(factor, factor);
        matrix.postTranslate(dx, dy);

        canvas.drawBitmap(nitido, matrix, pintura);

        // Subtracting this view's window origin from each panel's gives the panel's position in
        // this view's own coordinates.
        getLocationInWindow(windowOrigin);
        for (View panel : paneles) {
            // Skips hidden panels and panels that have no width yet.
            if (!panel.isShown() || panel.getWidth() == 0) continue;
            panel.getLocationInWindow(panelOrigin);
            rect.set(panelOrigin[0] - windowOrigin[0],
                    panelOrigin[1] - windowOrigin[1],
                    panelOrigin[0] - windowOrigin[0] + panel.getWidth(),
                    panelOrigin[1] - windowOrigin[1] + panel.getHeight());
            // Skips panels that are fully above or below this view.
            if (rect.bottom < 0 || rect.top > getHeight()) continue;
            forma.reset();
            forma.addRoundRect(rect, radio, radio, Path.Direction.CW);
            // Save and restore keep each panel's clip from affecting the next panel.
            canvas.save();
            canvas.clipPath(forma);
            canvas.drawBitmap(borroso, matrix, pintura);
            canvas.restore();
        }
    }
}
