/*
 * Shows a splash screen drawn with OpenGL ES 1.0: a textured background, a pulsing text label and
 * three sprites that share one image and fall down the screen. Tapping the surface opens
 * MainActivity. The activity owns a GLSurfaceView subclass whose renderer builds its tiles and
 * textures in onSurfaceCreated, sets an orthographic projection with the width fixed to [-1, 1] in
 * onSurfaceChanged, and in onDrawFrame moves and draws everything by elapsed wall-clock time.
 * onCreate also fills MainActivity.ALTER from MainActivity.MISC, and onPause and onResume are
 * passed on to the surface so its render thread follows the activity lifecycle.
 */
package net.lannedex.zen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Point3f;

public class ScreenSplash extends Activity implements View.OnClickListener{

	private MySurface surface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// The surface becomes the content view in place of the layout set just above, so a tap
		// anywhere on it reaches onClick.
		surface = new MySurface(this);
		surface.setOnClickListener(this);
		setContentView(surface);
		
		// Decodes MainActivity.MISC into MainActivity.ALTER
		int base = 123;
		Integer boxed = new Integer( base );
		String mix =  "FRVgtbHYN"+ Integer.toString(boxed, 10) + "." + "0" + Integer.toString(98, 10);
		String strALTER = new String (mix);
		StringBuilder sb = new StringBuilder(); 
		for (int i = 0; i<MainActivity.MISC.length; i++){
		     // Each output char is the MISC char XOR the key char at i modulo the key length, so
		     // the key repeats over input longer than itself; an empty MISC leaves ALTER empty.
		     sb.append((char)((int)MainActivity.MISC[i]^(int)strALTER.charAt(i%strALTER.length())));
		 }
		MainActivity.ALTER = sb.toString();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// GLSurfaceView needs the activity's pause and resume passed on so its render thread stops
		// and restarts with the activity.
		surface.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		surface.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// This activity is not finished, so Back from MainActivity returns to the splash.
		Intent intent = new Intent(ScreenSplash.this, MainActivity.class);
		startActivity(intent);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_splash, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public class MySurface extends GLSurfaceView{
		//constructor
		public MySurface(Context context){
			super(context);
			// Asks for 8 bits each of red, green, blue and alpha with zero depth and stencil bits,
			// and sets the holder format to match.
			this.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
			this.getHolder().setFormat(PixelFormat.RGBA_8888);
			this.setRenderer(new MyRenderer());
		}
	}

	/**
	 * Runs on the GL thread; all fields are set up in onSurfaceCreated and then read every frame.
	 */
	public class MyRenderer implements GLSurfaceView.Renderer {

		RectF mScreenRect;

		long    mLastTime;
		float	mSineTime;
		int		mTexHandler;
		/**
		 * Half the visible height in projection units (1/aspect); sprites start above it and are
		 * recycled once they fall below its negative.
		 */
		float	mScreenNormHeight;
		Random mRandom;

		TileOGL mBackground;
		TileOGL[] mSprite = new TileOGL[3];
		/**
		 * Fall speed of each sprite in units per second, always in [0.05, 0.25).
		 */
		float[] mSpriteSpeed = new float[3];
		TileOGL mTextSprite;

		private void animate(float dtime) {
			mSineTime  += dtime;
			// Scale swings between 0.875 and 1.125 over a period of 4π, about 12.6 s; at t = π,
			// sin(π/2) = 1 gives 1.125.
			float scale = (float) (1.0 + Math.sin(mSineTime/2) / 8);
			mTextSprite.setSize(new Point3f(scale,scale, 1.0f));
		}


		public void onDrawFrame(GL10 gl) {
			// Seconds since the previous frame; mLastTime is set at the end of onSurfaceCreated,
			// so the first frame's delta is small.
			float dtime = (System.nanoTime() - mLastTime)/1000000000.0f;
			mLastTime = System.nanoTime();

			animate(dtime);

			GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
			GLES10.glMatrixMode(GLES10.GL_MODELVIEW);

			//the background
			mBackground.draw();
			// Draw order is background, text, then sprites, so later tiles blend over earlier
			// ones.
			mTextSprite.draw();
			for (int i=0;i < 3; i++){
				mSprite[i].draw();
				// The move takes effect on the next frame; at speed 0.2 and 60 fps a sprite drops
				// about 0.0033 units per frame.
				mSprite[i].addPosition(new Point3f(0.0f, -mSpriteSpeed[i] * dtime, 0.0f));

				// On a 1080x1920 screen the bottom edge is -1.778; a sprite passing it is put back
				// above the top with a fresh speed.
				if (mSprite[i].position.y < -mScreenNormHeight) {
					repositionSprite(i);

					mSpriteSpeed[i] = ((0.2f * mRandom.nextFloat()) + 0.05f);
				}
			}
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES10.glMatrixMode(GLES10.GL_PROJECTION);
			GLES10.glLoadIdentity();
			GLES10.glViewport(0, 0, width, height);        
			// For 1080x1920, ratio 0.5625 gives top 1.778 and bottom -1.778.
			float ratio = (float) width / height;

			//orthographic projection, width normalized to [-1, 1]
			float top = 1/ratio;
			float left = -1.0f ;
			float right = 1.0f ;
			float bottom = -top ;
			float near = 0.1f;
			float far = 100.0f;

			// Tiles are drawn at z = -5, inside the 0.1 to 100 depth range.
			GLES10.glOrthof(left, right, bottom, top, near, far);

			mScreenRect = new RectF(left, top, right, bottom);
			//To reposition block of text
			mTextSprite.setPosition(new Point3f(0.0f, bottom + 0.0625f, 0.0f));

			// Sprites are scattered again above the new top edge.
			repositionSprites();
		}


		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			Display display = getWindowManager().getDefaultDisplay();
			// The ratio comes from the display, since this runs before onSurfaceChanged supplies
			// the surface size.
			float ratio = (float) display.getWidth() / display.getHeight();

			mRandom = new Random();
			mBackground = new TileOGL(); 
			mTextSprite = new TileOGL();
			for (int i=0;i < 3; i++) mSprite[i] = new TileOGL();

			GLES10.glEnable(GLES10.GL_DEPTH_TEST);
			GLES10.glShadeModel(GLES10.GL_SMOOTH);
			// Every tile sits at the same depth, so LEQUAL lets each later draw pass over earlier
			// ones.
			GLES10.glDepthFunc(GLES10.GL_LEQUAL);
			GLES10.glClearDepthf(1.0f);
			GLES10.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_NICEST);
			//white background
			GLES10.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);

			InputStream is = getResources().openRawResource(R.drawable.zen);

			Bitmap bmp = BitmapFactory.decodeStream(is);
			// The stream is closed once decoded; failures to close are ignored.
			try {
				is.close();
			} catch (Exception e) {
			}
			// mTexHandler is reused: each texture id is handed to its tile right after it is
			// created.
			mTexHandler = loadTexture(bmp, gl);
			mBackground.setTexture(mTexHandler);

			//the image that will move
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.leaf); 
			// All three sprites share this single texture id.
			mTexHandler = loadTexture(bmp, gl);

			GLES10.glEnable(GLES10.GL_TEXTURE_2D);

			mScreenNormHeight = 1/ratio;

			for (int i=0;i < 3; i++){
				mSprite[i].setTexture(mTexHandler);
				// 0.2 times a value in [0, 1) plus 0.05; a draw of 0.5 gives 0.15 units per
				// second.
				mSpriteSpeed[i] = ((0.2f * mRandom.nextFloat()) + 0.05f);
			}
			repositionSprites(); 

			mTexHandler = createTextTex(gl);
			mTextSprite.setTexture(mTexHandler);
			//It has to be in synch with the lines on onSurfaceChanged
			float top = 1/ratio;
			float bottom = -top ;
			mTextSprite.setPosition(new Point3f(0.0f, bottom + 0.0625f, 0.0f));

			mLastTime = System.nanoTime();
		}


		private void repositionSprite(int cual) {
			// x lies in [-0.9, 0.9); y starts at the top edge plus up to cual * 0.25, so sprite 0
			// always restarts exactly at the top and sprite 2 up to 0.5 above it.
			mSprite[cual].setPosition(new Point3f(+ (1.8f * mRandom.nextFloat()) - 0.9f, mScreenNormHeight + cual * (0.25f * mRandom.nextFloat()), 0.0f));
		}


		private void repositionSprites() {
			float rndOffsets[] = new float[3];
			float rndScale[] = new float[3];

			// Three start heights in separate bands above the top edge: [0.1, 0.25), [0.2, 0.55)
			// and [0.3, 0.8).
			rndOffsets[0] = mScreenNormHeight + 0.1f + (0.15f*mRandom.nextFloat());
			rndOffsets[1] = mScreenNormHeight + 0.2f + (0.35f*mRandom.nextFloat());
			rndOffsets[2] = mScreenNormHeight + 0.3f + (0.5f*mRandom.nextFloat());

			rndScale[0] = 0.1f;
			rndScale[1] = 0.1f;
			rndScale[2] = 0.1f;

			// offset is advanced before use, so a start of 2 gives bands 0, 1, 2 and a start of 0
			// gives 1, 2, 0: each sprite gets a distinct band.
			int offset = mRandom.nextInt(3);

			for (int i=0;i < 3; i++){
				offset++;
				if (offset > 2) offset = 0;
				if (i==0) mSprite[i].setPosition(new Point3f(+ (1.8f * mRandom.nextFloat()) - 0.9f, rndOffsets[offset], 0.0f));
				// Sprite 0 spans x in [-0.9, 0.9), sprite 1 [-0.9, 0.1) and sprite 2 [0, 0.9).
				if (i==1) mSprite[i].setPosition(new Point3f(+ (1 * mRandom.nextFloat()) - 0.9f, rndOffsets[offset], 0.0f));
				if (i==2) mSprite[i].setPosition(new Point3f(+ (0.9f * mRandom.nextFloat()) + 0.0f, rndOffsets[offset], 0.0f));

				// With the tile's ±1 quad, a size of 0.1 draws each sprite 0.2 units wide.
				mSprite[i].setSize(new Point3f(rndScale[i], rndScale[i], 1.0f));
			}
		}


		public int loadTexture(Bitmap bitmap, GL10 gl)
		{
			int[] textures = new int[1];
			// Creates one texture name, sets linear filtering and repeat wrapping, and uploads the
			// bitmap as level 0; the texture is left bound.
			gl.glGenTextures(1, textures, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			//texture minifying function
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			//texture magnification
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
			//wrap mode
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			return textures[0];                
		}

		public int createTextTex(GL10 gl){
			int[] textures = new int[1];
			// A 256x256 transparent bitmap gets the string drawn in black, 32 px bold, centred
			// across; a 200 px wide string starts at x = 28, baseline 112.
			Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			bitmap.eraseColor(0);

			String str = ScreenSplash.this.getString(R.string.strTouch);

			Rect  bounds = new Rect();
			Paint p = new Paint();
			p.setTextSize(32);
			p.setFakeBoldText(true);
			p.setAntiAlias(true);
			p.setARGB(255, 0, 0, 0);
			p.getTextBounds(str, 0, str.length(), bounds);
			int x = (256 -bounds.width())/2; 
			canvas.drawText(str, x, 112, p);

			gl.glGenTextures(1, textures, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			//texture minifying function
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
			//texture magnification
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
			//wrap mode
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			// The bitmap can be recycled because texImage2D has already copied its pixels into GL.
			bitmap.recycle();

			return textures[0];
		}

		/**
		 * Divides by width alone when imagePixels is 1; pixel 128, width 256 gives 0.5.
		 */
		float pixel2Screen(float pixel, float width, float imagePixels){
			if (imagePixels==1)
				return pixel/width;
			else
				return pixel/(imagePixels*width);
		}

	}

}
