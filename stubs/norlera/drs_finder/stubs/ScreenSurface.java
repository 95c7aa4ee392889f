/*
 * Stand-in for the phone's display surface, which Robolectric lacks: its own SurfaceView holder
 * hands out no canvas. This shadow's holder hands out a canvas on one bitmap the size of the
 * display and keeps that bitmap; each posted canvas is copied out as what the display shows,
 * with the texts drawn on it, so that what the app drew can be read back.
 */
package norlera.drs_finder.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ScreenSurface extends ShadowSurfaceView {
	/** The holder of the surface made last: the one the app draws on. */
	private static volatile Holder latest;

	private final Holder holder = new Holder();

	{
		latest = this.holder;
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** What the display shows: the canvas posted last, or null before the first. */
	public static Bitmap shown() {
		return latest == null ? null : latest.shown;
	}

	/** The texts drawn on the canvas posted last, each as text and colour: "APEX #FCD108". */
	public static List<String> texts() {
		return latest == null ? new ArrayList<>() : latest.shownTexts;
	}

	private static class Holder extends FakeSurfaceHolder {
		private Bitmap buffer;
		private final List<String> texts = new ArrayList<>();
		private volatile Bitmap shown;
		private volatile List<String> shownTexts = new ArrayList<>();

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			if (buffer == null) {
				DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
				buffer = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
			}
			texts.clear();
			return new Canvas(buffer) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					texts.add(String.format("%s #%06X", text, paint.getColor() & 0xFFFFFF));
					super.drawText(text, x, y, paint);
				}
			};
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			shown = buffer.copy(Bitmap.Config.ARGB_8888, false);
			shownTexts = new ArrayList<>(texts);
		}
	}
}
