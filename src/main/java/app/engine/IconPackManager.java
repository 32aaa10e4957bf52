package app.engine;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Manages compatibility with GO Launcher icon packs. Applies changes to icons by
 * parsing appfilter.xml files in the installed theme package. The HashMap holds
 * drawable resource names keyed by activity component.
 */
public class IconPackManager implements EngineCore {
	// Encoded class name used for the reflective calls.
	private static final byte[] classNameData = {15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19,
			4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15};
	
	// Singleton instance to support static event handling.
	private static IconPackManager instance = null;
	
	private final EngineRenderer host;
	
	/**
	 * Captures the text inside ComponentInfo{...}. matches() requires the whole attribute to take
	 * this form.
	 */
	private Pattern componentPattern = Pattern.compile("ComponentInfo\\{(.*)\\}");
	/**
	 * Null until the first load. Maps a component to "package:drawable/name". It is replaced, not
	 * merged, on each load.
	 */
	private HashMap<String, String> drawableMap = null;
	private PackageManager packageManager = null;
	
	// Entry of an installed icon pack; also holds the wallpaper helpers.
	public final class WallpaperUtils {
		// Encoded class name used for the reflective call.
		private static byte[] contextClassData = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
		
		/**
		 * Set only by getIconPacksJson.
		 */
		public String packageName, title;
		/**
		 * Holds the value applyWallpaperSetting last returned.
		 */
		static boolean wallpaperSet = true;
		
		private static float parallaxFactor = 2.0F;
		private static String configPrefix = "__";
		static String parallaxType = "parallax";
		static float offsetX = 0f, offsetY = 0f;
		
		public WallpaperUtils() {}
		
		private WallpaperUtils(IconPackManager manager) {
			owner = manager;
		}
		
		/**
		 * When true, applyWallpaperSetting returns true before the live wallpaper is compared. The
		 * flag is not cleared there.
		 */
		public static boolean resetPending = false;
		/**
		 * True while a live wallpaper shows: a touch down is then sent to it as a tap.
		 */
		public static boolean tapEnabled = false;
		private IconPackManager owner;
		
		/**
		 * Scales a bitmap to fit inside the specified wallpaper manager's desired minimum
		 * height and width.
		 * @param context Context of the running application.
		 * @param b Original bitmap that needs to be scaled.
		 * @param wm Wallpaper manager used to model scaled bitmap with desired size. Used
		 * to determine scale rate.
		 * @param alignMiddle true to crop a vertically centered band of the bitmap using the
		 * parallax factor and pad it to the desired size.
		 * @param canUpscale true to allow the system to use the bitmamp resolution to scale up. 
		 * This can cause interpolations and color problems in the final output.
		 * @return A scaled version of the input bitmap.
		 */
		public static Bitmap scaleWallpaper(Context context, Bitmap b, WallpaperManager wm, boolean alignMiddle, boolean canUpscale) {
			// b must be non-null. wm must be non-null when alignMiddle and canUpscale are both
			// true.
			final int bitmapWidth = b.getWidth();
			final int bitmapHeight = b.getHeight();
			final float ratio = (float) bitmapHeight / bitmapWidth;
			
			// Load DisplayMetrics from the target application runtime.
			Resources res;
			// A reflective failure rethrows its cause unchecked.
			try {
				// Decode the class name used for the reflective call.
				int index = 0;
				// Each byte after the first is the previous byte plus a table entry minus 8. 23
				// bytes use all 22 entries.
				byte[] data = contextClassData;
				int value = 97;
				int count = 0;
				byte[] chars = new byte[23];
				if(data == null) {
					index++;
					value = 23 - 8;
				}
				while(true) {
					chars[count] = (byte) value;
					if(++count >= 23) {
						res = (Resources)Class.forName(new String(chars, 0)).getMethod("getResources").invoke(context);
						break;
					}
					byte step = data[index];
					index++;
					value = value + step - 8;
				}
			}
			catch (final Throwable t) {
				throw rethrow(t.getCause());
			}
			DisplayMetrics metrics = res.getDisplayMetrics();
			
			// Save display dimensions for future scale calculations.
			final int displayWidth = metrics.widthPixels;
			final int displayHeight = metrics.heightPixels;
			
			// Find target dimensions for cropped bitmap.
			if(alignMiddle) {
				// Use parallax factor to create a crop buffer that allows panorama / wide images to be better supported.
				float cropRatio = (bitmapWidth / (bitmapHeight / parallaxFactor));
				// Equals bitmapHeight / 2 × displayHeight / displayWidth, at most the bitmap's height
				// (the whole height on a display more than twice as high as wide).
				int cropHeight = Math.min(bitmapHeight, (int) ((bitmapWidth / cropRatio) * ((float) displayHeight / displayWidth)));
				// The crop band is vertically centred. For 2000x1000 on a 1080x1920 display:
				// cropHeight 888, top 56.
				Bitmap croppedWallpaper = Bitmap.createBitmap(b, 0, (bitmapHeight - cropHeight) / 2, bitmapWidth, cropHeight);
				
				// We don't need to scale if deviceRatio == bitmapRatio, but we still need to cut off the vertical offset.
				if(croppedWallpaper != null && (cropHeight > displayHeight || canUpscale)) {
					// Keeps the band's aspect. The example above becomes 4320x1920.
					croppedWallpaper = Bitmap.createScaledBitmap(croppedWallpaper, (int) (displayWidth * cropRatio), displayHeight, true);
				}
				
				if(canUpscale && croppedWallpaper != null) {
					try {
						int minimumWidth = wm.getDesiredMinimumWidth();
						int minimumHeight = wm.getDesiredMinimumHeight();
						
						int bmpWidth = croppedWallpaper.getWidth();
						int bmpHeight = croppedWallpaper.getHeight();
						
						// Pads to the desired minimum. A side larger than the minimum gets a
						// negative offset and is clipped around its centre.
						if(minimumWidth > bmpWidth || minimumHeight > bmpHeight) {
							// Center the bitmap on a canvas of the desired minimum size, clipping any larger side.
							int offsetLeft = (minimumWidth - bmpWidth) / 2;
							int offsetTop = (minimumHeight - bmpHeight) / 2;
							int sourceX = 0;
							int sourceY = 0;
							int copyWidth = bmpWidth;
							int copyHeight = bmpHeight;
							if(offsetLeft < 0) {
								sourceX = -offsetLeft;
								offsetLeft = 0;
								copyWidth = minimumWidth;
							}
							if(offsetTop < 0) {
								sourceY = -offsetTop;
								offsetTop = 0;
								copyHeight = minimumHeight;
							}
							// Index of the first copied pixel in the row-major array with stride
							// bmpWidth.
							int sourceOffset = sourceY * bmpWidth + sourceX;
							int[] pixels = new int[bmpWidth * bmpHeight];
							croppedWallpaper.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
							Bitmap padded = Bitmap.createBitmap(minimumWidth, minimumHeight, Bitmap.Config.ARGB_8888);
							croppedWallpaper.recycle();
							padded.setPixels(pixels, sourceOffset, bmpWidth, offsetLeft, offsetTop, copyWidth, copyHeight);
							croppedWallpaper = padded;
						}
					}
					catch(IllegalArgumentException iae) {
						// If we have negative values, then ignore change since something went wrong.
					}
					catch(IllegalStateException ise) {
						// If wallpaper was already recycled or was null, then do nothing.
					}
					catch(ArrayIndexOutOfBoundsException aioobe) {
						// Pixel copy out of range; keep the current bitmap.
					}
					catch(OutOfMemoryError oome) {
						// Not enough memory for the padded copy; keep the current bitmap.
					}
				}
				
				return croppedWallpaper;
			}
			
			// Adjust image to match requested wallpaper dimensions. If the minimum is not
			// set, then default to screen size.
			int minimumHeight;
			int minimumWidth;
			if(wm != null) {
				minimumHeight = wm.getDesiredMinimumHeight();
				minimumWidth = wm.getDesiredMinimumWidth();
			}
			else {
				// Without wm the target is the bitmap's own size, so the ratios match and the size
				// is unchanged.
				minimumHeight = b.getHeight();
				minimumWidth = b.getWidth();
			}
			
			if(minimumHeight <= 0 || minimumWidth <= 0) {
				if(minimumHeight <= 0) {
					minimumHeight = displayHeight;
				}
				if(minimumWidth <= 0) {
					// Twice the display width, e.g. 1080 becomes 2160.
					minimumWidth = displayWidth << 1;
				}
			}
			
			float desiredRatio = (float) minimumHeight / minimumWidth;
			// Exact float comparison. With equal ratios the bitmap is scaled only when it shrinks
			// or upscaling is allowed.
			if(desiredRatio == ratio && (canUpscale || minimumHeight < bitmapHeight)) {
				b = Bitmap.createScaledBitmap(b, minimumWidth, minimumHeight, true);
			}
			else if(desiredRatio != ratio) {
				// Crop the middle of the bitmap to the desired aspect ratio.
				int cropWidth;
				int cropHeight;
				// The target is taller than the bitmap, so the full height is kept and the width
				// narrowed. E.g. 2000x1000 against 2160x1920 gives width 1125, left 437.
				if(desiredRatio > ratio) {
					cropWidth = (int) (bitmapHeight / desiredRatio);
					cropHeight = bitmapHeight;
				}
				else {
					cropWidth = bitmapWidth;
					cropHeight = (int) (bitmapWidth * desiredRatio);
				}
				b = Bitmap.createBitmap(b, (bitmapWidth - cropWidth) / 2, (bitmapHeight - cropHeight) / 2, cropWidth, cropHeight);
				if(b != null && (canUpscale || minimumHeight < cropHeight)) {
					b = Bitmap.createScaledBitmap(b, minimumWidth, minimumHeight, true);
				}
			}
			
			return b;
		}
		
		/**
		 * Reads the flag that follows the underscore marker in a wallpaper name. This
		 * lets the app use special theme features such as wallpaper loop.
		 * @param wallpaper
		 * @return Top layer wallpaper rendering type.
		 */
		public static String getWallpaperType(String wallpaper) {
			// Only the first character after the first "__" counts, e.g. "sky__loop" gives
			// picture_loop. A name ending in "__" makes charAt throw.
			String type = parallaxType;
			if(wallpaper.contains(configPrefix)) {
				wallpaper = wallpaper.substring(wallpaper.indexOf(configPrefix) + configPrefix.length());
				if(wallpaper.charAt(0) == 'l') {
					type = "picture_loop";
				}
			}
			return type;
		}
		
		/**
		 * Compares the active live wallpaper with the stored wallpaper settings and
		 * updates those settings.
		 * @return true if the wallpaper settings need to be applied again. 
		 */
		public static boolean applyWallpaperSetting() {
			// Every return also stores its value in wallpaperSet. A NullPointerException anywhere
			// ends as false.
			try {
				WallpaperInfo wInfo =
						AppContext.getWallpaperManager().getWallpaperInfo();
				
				AppContext current = AppContext.getInstance();
				SharedPreferences prefs = null;
				boolean valid = false;
				String lastWallpaper = null;
				
				if(current != null) {
					prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext());
				}
				
				if(prefs != null) {
					if(resetPending) {
						SharedPreferences.Editor edit = prefs.edit();
						if(edit != null) {
							edit.putBoolean("__os_specific__wallpaper_config_enabled", false).commit();
						}
						
						return wallpaperSet = true;
					}
					
					// Get current stored wallpaper settings.
					valid =
							prefs.getBoolean("__os_specific__wallpaper_config_enabled", false);
					
					// Defaults to "" when nothing is stored.
					lastWallpaper =
							prefs.getString("android_current_wallpaper", "");
				}
				
				// A live wallpaper is active.
				if(wInfo != null) {
					String component = wInfo.getComponent().flattenToString();
					
					// Nothing to change since the wallpapers are the same.
					if(valid && lastWallpaper.contentEquals(component)) {
						// Unchanged only when the enabled flag is true and the stored component
						// matches the live one.
						return wallpaperSet = false;
					}
					
					SharedPreferences.Editor edit = null;
					if(prefs != null) {
						edit = prefs.edit();
						if(edit != null) {
							edit.putBoolean("__os_specific__wallpaper_config_enabled", false);
						}
						edit.commit();
					}
					
					return wallpaperSet = true;
				}
				else if(prefs != null) {
					// No live wallpaper: the stored name is cleared and the method returns false.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("android_current_wallpaper", "");
					edit.commit();
				}
			}
			catch(NullPointerException npe) {
				
			}
			return wallpaperSet = false;
		}
		
		// Rethrows a checked throwable without declaring it.
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The cast is erased, so the original throwable propagates unchanged. The return type
			// lets callers write "throw rethrow(t)".
			throw (T) thrown;
		}
	}
	
	private LinkedList<WallpaperUtils> iconPacks = new LinkedList<WallpaperUtils>();
	
    /**
     * The last instance built becomes the getInstance target. AppContext.getInstance() must be
     * non-null here.
     */
    public IconPackManager(EngineRenderer renderer) {
    	host = renderer;
    	packageManager = AppContext.getInstance().getPackageManager();
    	
    	// Allow event handling by creating a link to this instance.
    	instance = this;
	}
    
	public String getIconPacksJson() throws Throwable {
		// Parse new list of theme packages.
		iconPacks.clear();
		// Rebuilds the list on every call. The output has the form
		// {"iconpacks":[{"package":..,"title":..}]}.
		Intent launcherIntent = new Intent("com.gau.go.launcherex.theme");
		
		List packages = null;
		
		try {
			// On failure, the reflective call's cause is thrown to the caller.
			Method m = Class.forName(decodeClassName(0, 0)).getMethod("queryIntentActivities", Intent.class, int.class);
			packages = (List)m.invoke(
					packageManager, launcherIntent, 0);
		}
		catch (final Throwable t) {
			throw t.getCause();
		}
		
	    for(Object obj : packages) {
	    	ResolveInfo resolve = (ResolveInfo) obj;
	    	final ActivityInfo info = resolve.activityInfo;
	    	
	    	// Parse each icon pack and save to list.
	    	if(info.taskAffinity != null) {
	    		// Activities without a task affinity are skipped. The affinity serves as the
	    		// package name, one entry per package.
	    		boolean isLoaded = false;
	    		for(WallpaperUtils iconPack : iconPacks) {
	    			if(iconPack.packageName.equals(info.taskAffinity)) {
	    				isLoaded = true;
	    				break;
	    			}
	    		}
	    		
	    		if(!isLoaded) {
	    			WallpaperUtils iconPack = new WallpaperUtils();
	    			iconPack.packageName = info.taskAffinity;
	    			iconPack.title = resolve.loadLabel(packageManager).toString();
	    			iconPacks.add(iconPack);
	    		}
	    	}
	    }
	    
	    // Serialize JSON of installed packages.
	    JSONObject object = new JSONObject();
	    // On a JSONException the returned object may lack "iconpacks".
	    JSONArray theme_array = new JSONArray();
	    
	    try {
		    for(WallpaperUtils iconPack : iconPacks) {
		    	JSONObject obj = new JSONObject();
		    	obj.put("package", iconPack.packageName);
		    	obj.put("title", iconPack.title);
		    	
		    	theme_array.put(obj);
		    }
		    
		    object.put("iconpacks", theme_array);
	    }
	    catch (JSONException e) {
	    
	    }
	    
	    // Load active package as needed.
	    loadActiveIconPack();
	    // Also reloads the active pack, replacing drawableMap.
	    return object.toString();
	}
	
	/**
	 * Loads the active icon pack out of the preferences and starts the parsing process. 
	 * @throws Throwable 
	 */
	private void loadActiveIconPack() throws Throwable {
		// Replaced before the preference check, so "none" leaves an empty map and getDrawableFor
		// won't reload it.
		drawableMap = new HashMap<>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext());
		String pack = prefs.getString("__engine_config_restart__active_icon_pack", "none");
		if(pack.equals("none")) {
			// Don't need to parse icon pack since it wasn't selected.
			return;
		}
		
		Resources r = null;
		
		try {
			try {
				Method m = Class.forName(decodeClassName(0, 0)).getMethod("getResourcesForApplication", String.class);
				r = (Resources)m.invoke(packageManager, pack);
			}
			catch (final Throwable t) {
				// A NameNotFoundException cause is caught below. Any other cause reaches the
				// caller.
				throw t.getCause();
			}
		}
		catch(PackageManager.NameNotFoundException e) {
			// Do nothing. Can't load theme resources.
		    return;
		}
		
		if(r != null) {
			// A compiled res/xml/appfilter is used first. The asset file is only the fallback.
			int appfilter = r.getIdentifier(pack + ":xml/appfilter", null, null);
			if(appfilter != 0) {
				parseAppFilter(r.getXml(appfilter), pack);
				return;
			}
	
			AssetManager assets = r.getAssets();
			try {
				InputStream ims = assets.open("appfilter.xml");
			    XmlPullParserFactory fact = XmlPullParserFactory.newInstance();
			    XmlPullParser parser = fact.newPullParser();
			    parser.setInput(ims, null);
			    
			    parseAppFilter(parser, pack);
			    ims.close();
			}
			catch(IOException e) {
				// Do nothing. appfilter can't be parsed.
			}
			catch(XmlPullParserException e) {
				
			}
			return;
		}
	}
	
	private void parseAppFilter(XmlPullParser parser, String packagename) {
		try {
		    // next() advances before each check, and getEventType reports that new event.
		    while(parser.next() != XmlPullParser.END_DOCUMENT) {
		        if(parser.getEventType() == XmlPullParser.START_TAG) {
		            if(parser.getName().equals("item")) {
		            	String component = null, drawable = null;
		            	
		            	// Parse XML element attributes.
		                int attributeCount = parser.getAttributeCount();
		                for(int i = 0; i < attributeCount; i++) {
		                    String attrName = parser.getAttributeName(i);
		                    String attrValue = parser.getAttributeValue(i);
		                    
		                    if(attrName.equals("component")) {
		                    	component = attrValue;
		                    }
		                    else if(attrName.equals("drawable")) {
		                    	drawable = attrValue;
		                    }
		                }
		                
		                // Items lacking either attribute are ignored, as are components not in
		                // ComponentInfo{...} form.
		                if(component != null && drawable != null) {
		                	Matcher m = componentPattern.matcher(component);
		                	if(m.matches()) {
		                		String activityComponent = m.group(1);
		                		
		                		// Keep a reference to the drawable resource inside the icon pack
		                		// package; the first entry for a component wins.
		                		if(!drawableMap.containsKey(activityComponent)) {
		                			String drawableLocation = packagename + ":drawable/" + drawable;
		                			drawableMap.put(activityComponent, drawableLocation);
		                		}
		                	}
		                }
		            }
		        }
		    }
		}
		catch (XmlPullParserException e) {
		
		}
		catch (IOException e) {
		
		}
	}
	
	/**
	 * Returns "package:drawable/name" or null. The pack loads lazily only while the map is null.
	 */
	public final String getDrawableFor(String component) throws Throwable {
		if(drawableMap == null)
			loadActiveIconPack();
		
		if(drawableMap.containsKey(component)) {
			return drawableMap.get(component);
		}
		else
			return null;
	}

	/**
	 * Returns the singleton instance of this manager object.
	 * @return IconPackManager host wrapper.
	 */
	public static IconPackManager getInstance() {
		// Null until a manager has been constructed.
		return instance;
	}

	//
	// Unused EngineCore implementation.
	//
	
	@Override
	public void onPingText(String event) {
		
	}

	@Override
	public void onErrorText(String event) {
		
	}

	@Override
	public void onMessage(BufferHolder buffer) {
		
	}
	
	// Decodes the class name used for the reflective calls.
	private static String decodeClassName(int index, int seed) {
		// Builds 33 bytes from the 32-entry table. index must be 0 to stay in range. seed shifts
		// the first byte.
		int count = 0;
		byte[] data = classNameData;
		int value = seed + 97;
		byte[] chars = new byte[33];
		if(data == null) {
			index++;
			value = 33 - 2;
		}
		while(true) {
			chars[count] = (byte) value;
			if(++count >= 33) {
				return new String(chars, 0);
			}
			byte step = data[index];
			index++;
			value = value + step - 2;
		}
	}
}
