/*
 * Composes a web page bitmap into a texture-sized bitmap and uploads it into an existing OpenGL
 * texture. The constructor fixes the border mode, the centring offsets and the background colour.
 * copybitmap is then called repeatedly. It skips work until the page reports loaded content at a
 * frame number different from the last one uploaded. The web bitmap's locked flag is shared with
 * the page-drawing code, so an upload is skipped while that flag is set. Errors collect in a
 * buffer that ReadErrors drains.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;

/**
 * Copies a ZenmetraWebBitmap's rendered page into an existing OpenGL texture, optionally centred on
 * a border of solid or sampled colour.
 */
public class ZenmetraJavaWebTexture {

	Paint bitmapPaint;
	boolean locked;
	
	final int BORDERMODE_NONE = 0;
	final int BORDERMODE_COLOURED = 1;
	final int BORDERMODE_CALCULATED = 2;
	/**
	 * One of the three BORDERMODE values. NONE uploads the page bitmap directly; the other two
	 * draw it centred on the background colour.
	 */
	int BorderMode;
	int backgroundColour;
	
	
	int adjustedOffsetX;
	int adjustedOffsetY;
	
	Bitmap bitmap=null;
	public boolean bitmapCopied=false;
	public int framesCopied = 0;
	/**
	 * Frame number of the page at the last upload. It is -1 until the first upload and is compared
	 * by UpToDate.
	 */
	int FrameNumber = -1;
	boolean BorderCalculated = false;
	
	public boolean ErroredOut = false;
	StringBuilder javaErrors;
	
	ZenmetraWebBitmap WebBitmap = null;
    int TexturePtr;
    int Width;
    int Height;

    public ZenmetraJavaWebTexture(ZenmetraWebBitmap webBitmap,int width,int height,int texturePtr,int bordermode,String backgroundImageData)
    {
    	javaErrors = new StringBuilder();

        try
        {
        	System.loadLibrary("ZenmetraAndroidWebPlugin");

        }
        catch (Exception | UnsatisfiedLinkError ex)
        {
        	LogError("Error loading native library: "+ex.getMessage());
        }
        
        TexturePtr = texturePtr;
        Width = width;
        Height = height;
        
        BorderMode = bordermode;
        if (BorderMode != BORDERMODE_NONE)
        {
            // Centres the page. A 1024-wide texture holding an 800-wide page gives an offset of
            // (1024-800)/2 = 112. A page larger than the texture gives a negative offset, and its
            // edges are clipped when drawn.
            adjustedOffsetX = (width - webBitmap.Width) / 2;
            adjustedOffsetY = (height - webBitmap.Height) / 2;
        }

        WebBitmap = webBitmap;

        if ( bordermode == BORDERMODE_COLOURED )
        {
            // Colour string is "r,g,b" or "r,g,b,a"; missing or unparsable parts stay 255
            int r = 255;
            int g = 255;
            int b = 255;
            int a = 255;
            try
            {
                if (backgroundImageData != null && backgroundImageData.length() > 0)
                {
                    String[] parts = backgroundImageData.split(",");
                    if (parts.length >= 3)
                    {
                        // Parts parse in order, so for "10,x,30" red keeps 10, while green fails
                        // and it and the rest stay 255.
                        r = Integer.parseInt(parts[0]);
                        g = Integer.parseInt(parts[1]);
                        b = Integer.parseInt(parts[2]);
                        if (parts.length >= 4)
                        {
                            a = Integer.parseInt(parts[3]);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                LogError("Error parsing colour string in webtexture constructor: "+ex.getMessage() );
            }
             
            backgroundColour = Color.argb(a,r,g,b);
        
        }


    	bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
		// In the calculated and no-border modes backgroundColour is still 0 here, so the bitmap
		// starts fully transparent.
		bitmap.eraseColor(backgroundColour);
    	
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
    }

    public void copybitmap()
    {
    	try {
            // Nothing is uploaded while the page is missing, marked locked, not yet showing
            // content, or already uploaded at its current frame number.
            if (WebBitmap == null || WebBitmap.bitmap == null || WebBitmap.locked || UpToDate() || !WebBitmap.contentHasLoaded) return;

            WebBitmap.locked = true;
            // The border colour is sampled once, from the first frame with loaded content, and
            // later frames keep it.
            if (BorderMode == BORDERMODE_CALCULATED && !BorderCalculated)
            {
                backgroundColour = WebBitmap.CalculateBackgroundColour();
                bitmap.eraseColor(backgroundColour);
                BorderCalculated = true;
            }

            Bitmap rawbitmap = WebBitmap.bitmap;
            if (BorderMode != BORDERMODE_NONE)
            {
                Canvas canvas = new Canvas(bitmap);
                // Only the page area is redrawn each frame; the border pixels around it keep the
                // erase colour.
                canvas.drawBitmap(WebBitmap.bitmap, adjustedOffsetX, adjustedOffsetY, bitmapPaint);
                rawbitmap = bitmap;
            }
           
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, TexturePtr);
            synchronized (this) {
                try {
                    if (rawbitmap != null && !rawbitmap.isRecycled()) {
						// Writes the bitmap into level 0 of the bound texture from its origin.
						// texSubImage2D does not allocate, so the texture must already be at least
						// this size.
						GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, rawbitmap);
                    }
                }
                catch (Exception f) {
                    LogError("Error in copy bitmap to opengl " + f.getMessage());
                }
            }
            WebBitmap.locked = false;
            bitmapCopied = true;
            framesCopied++;
            
            // Recording the page's frame makes UpToDate true until the page draws again.
            FrameNumber = WebBitmap.FrameNumber;
    	}
    	catch(Exception e)
    	{
    		LogError("Error in copy bitmap "+ e.getMessage());
    	}
    }

	public byte[] GetData() {
		
		// Holds the raw pixels of the composed bitmap, 4 bytes per pixel for ARGB_8888. With no
		// border mode copybitmap never draws into this bitmap, so it holds only the erase colour.
		ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(buffer);
		return buffer.array(); //Get the underlying array containing the data.

	}

	public String GetMinorError()
	{
		return WebBitmap.webView.webViewClient.minorError;
	}
	
	public void destroy() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				if (WebBitmap != null) {
					// Locks the texture, not the Runnable, so this waits for an upload in copybitmap.
					synchronized (ZenmetraJavaWebTexture.this) {
						WebBitmap = null;
					}
				}
				
				if (bitmap != null) {
					synchronized (ZenmetraJavaWebTexture.this) {
						bitmap.recycle();
						bitmap = null;
					}
				}
			}
		});
		
	}

	public void calculateHash() {
		WebBitmap.calculateHash();
		
	}

	public void LogError(String ErrorText) {
		synchronized(this){
			
			// Each entry is prefixed with '^', so two errors read back as "^first^second".
			javaErrors.append("^"+ErrorText);
		}
	}

	public String ReadErrors()
	{
		String output;
		synchronized(this)
		{
			output = new String(javaErrors);
			// Clearing under the same lock as LogError means each error is returned by exactly one
			// ReadErrors call.
			javaErrors.setLength(0);
		}
		return output;
	}

	public boolean UpToDate() {

		// Only equality counts, so any difference, including a lower number after a reload, is
		// treated as a new frame.
		return  (FrameNumber  == WebBitmap.FrameNumber );
		
	}

}
