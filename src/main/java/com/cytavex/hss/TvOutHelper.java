/*
 * Detects once, by reflection and system probes, which vendor's TV-out or HDMI interface the
 * device exposes, and answers connection questions for that vendor. The private constructor runs
 * every probe in a fixed order and records the result in deviceType, and for the Samsung and LG
 * variants also a reflected class and instance. getInstance creates that single instance on first
 * use. The query methods then branch on deviceType, calling hidden vendor methods, reading system
 * properties or reading sysfs switch files. Any failure along the way yields false rather than an
 * exception.
 */
package com.cytavex.hss;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * singleton class to handle TvOut and HDMI connectivity on recent Android platforms
 * <br /><i>WARNING: those classes are not public in the Android SDK, thus, using reflection !!</i>
 */
final class TvOutHelper implements ServiceConnection {

	/**
	 * Created lazily by getInstance and then reused, so device detection happens only once.
	 */
	private static TvOutHelper instance = null;
	
	
	/**
	 * Set by whichever probe in the constructor succeeds last, because each success overwrites the
	 * previous value.
	 */
	private int deviceType;	// -1 unsupported, 0 samsung, 1 sony, 2 motorola, 3 archos, 4 lg, 5 xoom, 6 samsungTab10
	
	// Samsung TvOut reflection
	private Class tvOutClass;
	/**
	 * Only ever assigned null.
	 */
	private Class fallbackClass;
	/**
	 * Instance of tvOutClass whose hidden methods are invoked reflectively; stays null unless a
	 * Samsung or LG class was instantiated.
	 */
	private Object tvOutObject;
	
	
	private TvOutHelper() {
		
		deviceType = -1;
		tvOutClass = null;
		fallbackClass = null;
		tvOutObject = null;
		
		// Samsung TV Out classes
		try {
			// Each probe is tried in turn and a failure is swallowed. Probe order matters: if the
			// Samsung class loads and the Xoom state file also exists, deviceType ends at 5 while
			// tvOutObject still holds the Samsung object.
			tvOutClass = Class.forName("android.hardware.TvOut");
			tvOutObject = tvOutClass.newInstance();
			deviceType = 0;
			HSSLog.d("TvOutUtils", "device type samsung");
		}
		catch(Exception e) {
		}
		
		// Samsung Tab 10.1
		try {
			tvOutClass = Class.forName("android.hardware.TvoutSystem");
			tvOutObject = tvOutClass.newInstance();
			deviceType = 6;
			HSSLog.d("TvOutUtils", "device type samsung10");
		}
		catch(Exception e) {
		}
		
		// LG TV Out classes
		try {
			tvOutClass = Class.forName("android.media.HDMINative");
			tvOutObject = tvOutClass.newInstance();
			deviceType = 4;
			HSSLog.d("TvOutUtils", "device type LG");
		}
		catch(Exception e) {
		}

		// SONY ERICSSON classes
		try {
			
			// SystemProperties is hidden, so its static get(String) is found and invoked
			// reflectively; an empty or null value is treated as "property absent" and thrown to
			// skip the assignment.
			Class systemProp = Class.forName("android.os.SystemProperties");
			Method get = systemProp.getMethod("get", new Class[] { 
				Class.forName("java.lang.String") });
			Object p = get.invoke(null, new Object[] { "service.hdmi.changestate"});
			if(p == null || ((String)p).length() == 0)
				throw new Exception("not sony ericsson");
			deviceType = 1;
			HSSLog.d("TvOutUtils", "device type sony");
		}
		catch(Exception e) {
		}
		
		// Motorola classes
		try {
			Class systemProp = Class.forName("android.os.SystemProperties");
			Method get = systemProp.getMethod("get", new Class[] { 
				Class.forName("java.lang.String") });
			Object p = get.invoke(null, new Object[] {"sys.HdmiAttached"});
			if(p == null || ((String)p).length() == 0)
				throw new Exception("not motorola");
			deviceType = 2;
			HSSLog.d("TvOutUtils", "device type motorola");
		}
		catch(Exception e) {
		}
		
		// Xoom
        try {
        	// Only the existence of the HDMI switch file is checked here; its contents are read
        	// later by isHdmiActive.
        	File fh = new File("/sys/class/switch/hdmi/state");
        	if(fh == null || fh.exists() == false)
        		throw new Exception("");
			deviceType = 5;
			HSSLog.d("TvOutUtils", "device type xoom");
		}
		catch(Exception e) {
		}
        
        // Archos
        try {
			// Runs last, so an Archos match overrides every earlier detection.
			Class systemProp = Class.forName("android.os.SystemProperties");
			Method get = systemProp.getMethod("get", new Class[] { 
				Class.forName("java.lang.String") });
			Object p = get.invoke(null, new Object[] { "archos.tvOutState"});
			if(p == null || ((String)p).length() == 0)
				throw new Exception("not archos");
			deviceType = 3;
			HSSLog.d("TvOutUtils", "device type archos");
		}
		catch(Exception e) {
		}
	}

	
	public static TvOutHelper getInstance() {
		if(instance == null)
			instance = new TvOutHelper();
		return instance;
	}
	
	
	/**
	 * Reports whether output is actually going to HDMI, using a different source per deviceType;
	 * an unknown type, a missing property or any exception gives false.
	 */
	public final boolean isHdmiActive() {
		
		Method m = null;
		Object res = null;
		
		try {
		
			if(deviceType == 0) {	// Samsung
				m = tvOutClass.getMethod("isHdmiEnabled", null);
				res = m.invoke(tvOutObject, null);
				return ((Boolean)res).booleanValue();
			}
			else if(deviceType == 6) {	// samsung 10"
				m = tvOutClass.getMethod("TvoutGetStatus", null);
				res = m.invoke(tvOutObject, null);
				return ((Boolean)res).booleanValue();
			}
			else if(deviceType == 4) {	// LG
				m = tvOutClass.getMethod("nativeIsHdmiEnabled", null);
				res = m.invoke(tvOutObject, null);
				// The LG native method returns an int, so any non-zero value counts as enabled.
				return ((Integer)res).intValue() != 0;
			}
			else if(deviceType == 2) {	// motorola hdmi
				boolean ret;
				try {
					res = Class.forName("android.os.SystemProperties").getMethod(
							"get", new Class[] { Class.forName("java.lang.String") }
							).invoke(null, new Object[] {"sys.HdmiAttached"});
					// Motorola HDMI counts as active when the property is exactly "1"; the dock
					// switch check below can still turn a false into true, but never the reverse.
					ret = res != null && ((String)res).trim().equals("1");
				}
				catch(Exception e) {
					ret = false;
				}
				// also check the dock switch state
				FileReader fr = null;
				try {
					fr = new FileReader("/sys/class/switch/extdock/state");
					char[] buf = new char[64];
					// Only the first character matters: a sysfs switch state of "1" means
					// attached.
					if(fr.read(buf, 0, 64) > 0 && buf[0] == '1')
						ret = true;
					fr.close();
				}
				catch(Exception e) {
					if(fr != null)
						try {
							fr.close();
						}catch(Exception fe) {
						}
				}
				return ret;
			}
			else if(deviceType == 5) {	// XOOM hdmi
				FileReader fr = null;
				boolean ret = false;
				try {
					fr = new FileReader("/sys/class/switch/hdmi/state");
					char[] buf = new char[64];
					if(fr.read(buf, 0, 64) > 0)
						ret = buf[0] == '1';
					fr.close();
				}
				catch(Exception e) {
					if(fr != null)
						try {
							fr.close();
						}catch(Exception fe) {
						}
				}
				return ret;
			}
			else if(deviceType == 1) {	// Sony
				try {
					res = Class.forName("android.os.SystemProperties").getMethod(
							"get", new Class[] { Class.forName("java.lang.String") }
							).invoke(null, new Object[] {"service.hdmi.changestate"});
					// If the property comes back null, control falls through to the final return
					// false.
					if(res != null)
						return ((String)res).trim().equals("HDMI_IN_USE");
				}
				catch(Exception e) {					
				}
			}
			else if(deviceType == 3) {	// Archos
				res = Class.forName("android.os.SystemProperties").getMethod(
						"get", new Class[] { Class.forName("java.lang.String") }
						).invoke(null, new Object[] {"archos.tvOutState"});
				if(res != null) {
					if(((String)res).trim().equals("connected"))
						return true;
					else
						return false;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	
	public final boolean isTvOutEnabled() {
		
		// Without a reflected object there is nothing to query, which covers every type other than
		// Samsung or LG.
		if(tvOutObject == null)
			return false;
		
		try {
			if(deviceType == 0) {
				Method m = tvOutClass.getMethod("isEnabled", null);
				Object res = m.invoke(tvOutObject, null);
				return ((Boolean)res).booleanValue();
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return false;
	}

	
	public final boolean isTvOutCableConnected() {
		
		if(tvOutObject == null)
			return false;
		try {
			if(deviceType == 0) {
				Method m = tvOutClass.getMethod("isTvoutCableConnected", null);
				Object res = m.invoke(tvOutObject, null);
				return ((Boolean)res).booleanValue();
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return false;
	}
	
	
	/**
	 * For Motorola, Sony, Xoom and Archos no cable query exists, so true is returned and callers
	 * must rely on isHdmiActive for the real state.
	 */
	public final boolean isHdmiCableConnected() {
		
		try {
			if(deviceType == 0) {
				Method m = tvOutClass.getMethod("isHdmiCableConnected", null);
				Object res = m.invoke(tvOutObject, null);
				return ((Boolean)res).booleanValue();
			}
			else if(deviceType == 6) {	// samsung 10"
				Method m = tvOutClass.getMethod("TvoutGetCableStatus", null);
				Object res = m.invoke(tvOutObject, null);
				return ((Boolean)res).booleanValue();
			}
			else if(deviceType == 4) {
				Method m = tvOutClass.getMethod("nativeCheckCableConnection", null);
				Object res = m.invoke(tvOutObject, null);
				return ((Integer)res).intValue() != 0;
			}
			else if(deviceType == 2 || deviceType == 1 || deviceType == 5)
				return true;
			else if(deviceType == 3)	// Archos, see isHdmiActive()
				return true;
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return false;
	}
	

	/**
	 * The ServiceConnection callbacks take no action.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
	}	
}
