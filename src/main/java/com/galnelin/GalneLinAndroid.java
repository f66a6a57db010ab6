/*
 * Bridges an Adobe AIR native extension to the Appsee Android SDK. The runtime calls createContext
 * to get a context whose getFunctions maps string names to FREFunction wrappers that ActionScript
 * invokes by name. Each wrapper reads its arguments from the FREObject array, forwards them to the
 * matching static Appsee method and returns null. The "start" wrapper also stores its calling
 * context in a static field, which extension dispose clears. Most wrappers catch exceptions and
 * log them, but stop, stopAndUpload, pause_ and resume do not.
 */
package com.galnelin;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.appsee.Appsee;

import java.util.HashMap;
import java.util.Map;

public class GalneLinAndroid implements FREExtension {

	/**
	 * Static, so it is shared by every context; it holds whichever context last called "start"
	 * until dispose sets it to null.
	 */
	private static FREContext extensionContext;
	
	public class GalneLinAndroidContext extends FREContext {

		@Override
		public void dispose() {
		}

		@Override
		public Map<String, FREFunction> getFunctions() {
			
			// A fresh map is built on each getFunctions call, so every context gets the same set
			// of names.
			Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
			
			functionMap.put("start", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					// Saved before the try block, so the context is recorded even when the SDK
					// call below throws.
					extensionContext = context;
					
					try {
						// The SDK type tag and the skip-validation flag are set first so they are
						// already in place when Appsee.start runs with the key string from
						// args[0].
						Appsee.appendSDKType("air");
						Appsee.setSkipStartValidation(true);
						Appsee.start(args[0].getAsString());
					} catch (Exception exception) {
						exception.printStackTrace();
						Log.e("appsee", "Error calling appsee method: " + exception);
					}
					
					return null;
				}
			});
			
			
			functionMap.put("stop", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					Appsee.stop();
					
					return null;
				}
			});
			
			functionMap.put("stopAndUpload", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					Appsee.stopAndUpload();
					
					return null;
				}
			});
			
			// The registered name ends in an underscore, so the ActionScript side must call
			// "pause_" exactly.
			functionMap.put("pause_", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					Appsee.pause();
					
					return null;
				}
			});
			
			functionMap.put("resume", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					Appsee.resume();
					
					return null;
				}
			});
			
			functionMap.put("addEvent", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					try {
						Appsee.addEvent(args[0].getAsString());
					} catch (Exception exception) {
						exception.printStackTrace();
						Log.e("appsee", "Error calling appsee method: " + exception);
					}
					
					return null;
				}
			});
			
			functionMap.put("addEventWithProperties", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					try {
						
						// Properties arrive as a flat array of alternating keys and values
						FREArray mapArray = (FREArray)args[1];
						Map<String, Object> map = new HashMap<String, Object>();
						
						// Integer division keeps only whole key/value pairs: with 5 elements, only
						// pairs (0,1) and (2,3) are read and element 4 is ignored. Values are also
						// read with getAsString, so every property value reaches Appsee as a
						// String, and a repeated key keeps its last value.
						for (int i = 0; i < mapArray.getLength()/2; i++) {
							map.put(mapArray.getObjectAt(i*2).getAsString(), mapArray.getObjectAt(i*2+1).getAsString());
						}
						
						Appsee.addEvent(args[0].getAsString(), map);
						
					} catch (Exception exception) {
						exception.printStackTrace();
						Log.e("appsee", "Error calling appsee method: " + exception);
					}
					
					return null;
				}
			});
			
			functionMap.put("startScreen", new FREFunction() {
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					try {
						Appsee.startScreen(args[0].getAsString());
					} catch (Exception exception) {
						exception.printStackTrace();
						Log.e("appsee", "Error calling appsee method: " + exception);
					}
					return null;
				}
			});
			
			functionMap.put("setUserId", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					try {
						Appsee.setUserId(args[0].getAsString());
					} catch (Exception exception) {
						exception.printStackTrace();
						Log.e("appsee", "Error calling appsee method: " + exception);
					}
					
					return null;
				}
			});
			
			functionMap.put("setLocation", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					try {
						// Arguments are read positionally as four numbers; the third and fourth
						// are narrowed from double to float before being passed on.
						Appsee.setLocation(args[0].getAsDouble(), args[1].getAsDouble(), (float)args[2].getAsDouble(), (float)args[3].getAsDouble());
					} catch (Exception exception) {
						exception.printStackTrace();
						Log.e("appsee", "Error calling appsee method: " + exception);
					}
					
					return null;
				}
			});
			
			functionMap.put("setLocationDescription", new FREFunction() {
				
				@Override
				public FREObject call(FREContext context, FREObject[] args) {
					
					try {
						Appsee.setLocationDescription(args[0].getAsString());
					} catch (Exception exception) {
						exception.printStackTrace();
						Log.e("appsee", "Error calling appsee method: " + exception);
					}
					
					return null;
				}
			});
			
			return functionMap;
		}
		
	}
	

	@Override
	public FREContext createContext(String contextType) {
		// contextType is ignored, so every context type gets the same function set.
		return new GalneLinAndroidContext();
	}

	@Override
	public void dispose() {
		// Drops the static reference so the stored context is no longer held after the extension
		// is disposed.
		extensionContext = null;
	}

	@Override
	public void initialize() {
	}


}
