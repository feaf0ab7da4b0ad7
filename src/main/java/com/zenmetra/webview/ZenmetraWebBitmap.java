/*
 * Owns an offscreen WebView and a bitmap it draws the page into, for textures to copy from.
 * LoadURL and LoadHtml reset the load state and replace the WebView on the UI thread. CopyWebpage
 * is then polled to draw the current page, to detect when real content has appeared, and to count
 * frames in FrameNumber. If the page has an error, it reports it instead to the Unity object named
 * at construction. The locked flag is shared with the textures that read the bitmap. calculateHash
 * sends its result through UnitySendMessage, while internal errors collect in a buffer drained by
 * ReadErrors.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class ZenmetraWebBitmap {

	boolean locked;
	ZenmetraWebView webView=null;
	Bitmap bitmap=null;
	public boolean bitmapCopied=false;
	public boolean contentHasLoaded=false;
	public boolean webpageLoaded=false;
	
	public int framesCopied = 0;

    int TexturePtr;
    public int Width;
    public int Height;

	/**
	 * Number of random pixels CopyWebpage samples per draw while looking for loaded content.
	 */
	final int SAMPLE_SIZE = 5;
	public boolean ErroredOut = false;
	/**
	 * Incremented once per draw after content has loaded; -1 means no frame since the last load.
	 */
	public int FrameNumber = -1;
	StringBuilder javaErrors;

	String Guid;
	String ZenmetraManagerName;
	
	String Url;

    public ZenmetraWebBitmap(String guid,int width,int height,String zenmetraManagerName)
    {
    	javaErrors = new StringBuilder();
        Guid = guid;
        ZenmetraManagerName = zenmetraManagerName;
        Width = width;
        Height = height;

    }
    
	private ZenmetraWebView createWebView(int width, int height)
    {
		// Any previous view is destroyed, so each load starts from a fresh view. The bitmap is
		// created once and reused, so its size stays that of the first creation.
		if (webView != null) webView.destroy();
		ZenmetraWebView webview = new ZenmetraWebView(UnityPlayer.currentActivity);
		webview.setBackgroundColor(Color.WHITE);

		webview.Initialize(width,height);
		webview.setInitialScale(100);
		
    	if (bitmap == null)
    	{
    		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	}

        return webview;
    }

   
	public void LoadURL(final String url) {
		
		bitmapCopied = false;
		// Resetting to -1 makes every texture's UpToDate() compare against the new page from
		// scratch, as a texture is up to date only at the page's current frame number.
		FrameNumber = -1;
		contentHasLoaded = false;
		Url = url;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				webView = createWebView(Width,Height);
				// Clearing the reused bitmap to transparent means the content sampling in
				// CopyWebpage ignores the previous page's pixels.
				bitmap.eraseColor(Color.TRANSPARENT  );

				if (webView != null) {
					
					try {
						
						webView.loadUrl(url);
						
						// A blank page never shows sampled content, so it is marked loaded at
						// once.
						if (url.equals("about:blank"))
						{
							contentHasLoaded = true;
						}
					
					} catch (Exception e) {
						LogError("error :" + e.getMessage() + ":" + Arrays.toString(e.getStackTrace()));
					}
					
				}
			}

		});
	}

	public void LoadHtml(final String html) {

		bitmapCopied = false;
		FrameNumber = -1;
		contentHasLoaded = false;
		Url = "";
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				webView = createWebView(Width,Height);
				bitmap.eraseColor(Color.TRANSPARENT  );

				if (webView != null) {
					
					try {
						
						webView.loadHtml(html);
						
						// Empty HTML likewise never produces content to sample, so it is marked
						// loaded at once.
						if (html.length() == 0)
						{
							contentHasLoaded = true;
						}
					
					} catch (Exception e) {
						LogError("error :" + e.getMessage() + ":" + Arrays.toString(e.getStackTrace()));
					}
					
				}
			}

		});
	}

	public boolean CopyWebpage() {

		// Once a page error has been reported, further calls do nothing and return false.
		if (ErroredOut) return false;

		String webpageError = "";

		if (webView != null) {
			webpageError = webView.getWebpageError();
		}

		// The drawing is posted to the UI thread, so the value returned at the end reflects the
		// state from before this call's draw runs.
		if (webpageError.isEmpty()) {

			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {

					if (locked || webView == null || bitmap == null) return;
					if (!webView.isPageLoaded()) return;
					locked = true;
					
					webpageLoaded = true;

					synchronized (this) {
                        // Draw flipped vertically to match texture orientation
                        Canvas canvas = new Canvas(bitmap);
                        // Scaling y by -1 and then translating by -height maps page row y to h -
                        // y, so the top of the page lands at the bottom of the bitmap.
                        canvas.scale(1, -1);
                        canvas.translate(0, -webView.getHeight());

						webView.draw(canvas);
					}

					if (!contentHasLoaded) {
						
						// Content counts as loaded once two differing, non-blank pixels are sampled
						Random rand = new Random();

						synchronized (this) {
						// The -1 sentinel is opaque white, which the filter below skips, so it
						// cannot clash with a real sampled colour.
						int col = -1;
						for (int i = 0; i < SAMPLE_SIZE; i++) {
							int x = rand.nextInt(bitmap.getWidth());
							int y = rand.nextInt(bitmap.getHeight());
							int pixel = bitmap.getPixel(x, y);

							// Transparent or opaque white pixels are ignored as unloaded background.
							if (pixel != Color.TRANSPARENT && pixel != Color.WHITE) {
								if (col == -1) {
									col = pixel;
								} else if (col != pixel) {
									contentHasLoaded = true;
									break;
								}
							}
						}
						}
					}
					
					if (contentHasLoaded)
					{
						// Each draw after content has loaded gets a new number, which textures
						// compare against to decide whether to upload.
						FrameNumber++;
					}

					locked = false;
					
				}
			});

		} else {
			
			// The message is the id, '^', the error and, when a URL was loaded, " loading " plus
			// that URL. It is sent only once, because ErroredOut stops later calls.
			String ErrorMessage = Guid + "^"+webpageError;

			if ( !Url.isEmpty())
			{
				ErrorMessage+=" loading "+Url;
			}

			UnityPlayer.UnitySendMessage(ZenmetraManagerName, "WebPageErrored", ErrorMessage);
			ErroredOut = true;

		}
		return contentHasLoaded;
	}

	public String GetMinorError()
	{
		return webView.webViewClient.minorError;
	}
	
	public void destroy() {

		// Set before posting, so copy and hash work already queued sees the lock and returns, as
		// does a texture's copybitmap.
		locked = true;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				if (webView != null) {
					synchronized (this) {
						webView.destroy();
						webView = null;
					}
				}
				
				if (bitmap != null) {
					synchronized (this) {
						bitmap.recycle();
						bitmap = null;
					}
				}
			}
		});
		
	}

	public void calculateHash()
	{

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				try {

					if (locked || !contentHasLoaded)
						return;

					locked = true;

					Bitmap hashBitmap = null;

					synchronized (this) {
						if (webView != null) {
							// Drawn unflipped at the view's own size, separately from the flipped
							// bitmap that textures read.
							hashBitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
						}
					}

					String base64Hash = "";

					if (hashBitmap != null) {
						try {
							Canvas canvas = new Canvas(hashBitmap);
							canvas.translate(0, 0);

							synchronized (this) {
								webView.draw(canvas);
							}

							ByteBuffer buffer = ByteBuffer.allocate(hashBitmap.getByteCount());
							hashBitmap.copyPixelsToBuffer(buffer);
                            byte[] data = buffer.array();  //Get the underlying array containing the data.

							// GetHash fills these 8 bytes. Because the call goes through
							// reflection, a failure inside it arrives wrapped as
							// InvocationTargetException.
							byte[] returnData = new byte[8];

							Object[] params = { data, hashBitmap.getWidth(), hashBitmap.getHeight(), returnData };
							Class[] paramTypes = new Class[4];

							paramTypes[0] = byte[].class;
							paramTypes[1] = int.class;
							paramTypes[2] = int.class;
							paramTypes[3] = byte[].class;

							ZenmetraHashCalculator.class.getMethod("GetHash", paramTypes).invoke(new ZenmetraHashCalculator(), params);

							hashBitmap.recycle();

							// The 8 bytes encode to 12 Base64 characters, including padding.
							base64Hash = Base64.encodeToString(returnData, Base64.NO_WRAP);

						} catch (InvocationTargetException ex) {
                            LogError("Error calculating hash : library appears unloaded");
                        } catch (Exception f) {
                            LogError("Error calculating hash :" + f.toString());
						}

						// Sent as "id,hash" even when hashing failed, in which case the hash part
						// is empty.
						UnityPlayer.UnitySendMessage(ZenmetraManagerName, "HashCalculated", Guid + "," + base64Hash);
					}

					locked = false;
				} catch (Exception e)
				{
					LogError("Error calculating perceptual hash :"+e.getMessage());
				}
			}
		});
	}

	public int CalculateBackgroundColour() {
		
		// Returns 0, fully transparent black, when there is no bitmap to sample.
		if (bitmap == null) return 0;

        int r = 0;
        int g = 0;
        int b = 0;
        int a = 0;

        int PointCount = 0;
        
        // Average the corner and edge-midpoint pixels
        for (int i=0;i<3;i++)
        {
        	for (int j=0;j<3;j++)
        	{
        		// Skips the centre (i=1, j=1), leaving the four corners and four edge midpoints,
        		// so PointCount is always 8.
        		if ((i == 0) || (i == 2) || (j == 0) || (j == 2))
        		{
        			// For a Width of 100 the sampled columns are 0, 49 and 99.
        			int x = (Width-1) * i /2;
        			int y = (Height-1) * j /2;
        			int pixel = bitmap.getPixel(x, y);
        			// Channels are summed separately so the average is taken per channel rather
        			// than of the packed int.
        			r += (pixel >> 16) & 0xff;
        			g += (pixel >> 8) & 0xff;
        			b += pixel  & 0xff;
        			a += (pixel >> 24) & 0xff;
        			PointCount++;
        		}
        	}
        }

        r = r / PointCount;
        g = g / PointCount;
        b = b / PointCount;
        a = a / PointCount;

        return Color.argb(a,r,g,b);
		
	}

	public void LogError(String ErrorText) {
		synchronized(this){
			
			javaErrors.append("^"+ErrorText);
		}
	}

	public String ReadErrors()
	{
		String output;
		synchronized(this)
		{
			output = new String(javaErrors);
			javaErrors.setLength(0);
		}
		return output;
	}
	
}
