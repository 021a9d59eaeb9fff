/*
 * Implements the server configuration service by passing config lookups to Conf, messages to Log
 * and Msg, and image services to static ConfigApplication fields. Its own logic reads a classpath
 * resource into a list of lines. resMode starts as SCHULE and can be changed through its setter.
 */
package letto;

import at.letto.service.ServerConfigurationService;
import at.letto.tools.service.ImageService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import letto.components.Msg;
import letto.config.application.ConfigApplication;

public class ServerConfigurationLettoserver implements ServerConfigurationService {
	/**
	 * Read in getResourceAsStream and exposed through getResMode and setResMode.
	 */
	private Conf.RES_MODE resMode = Conf.RES_MODE.SCHULE;

	@Override
	public String Res(String Key) {
		return Conf.Res(Key);
	}

	public String getOS() {
		return Conf.getOS();
	}

	public boolean isLinux() {
		return Conf.isLinux();
	}

	public boolean isWindows() {
		return Conf.isWindows();
	}

	public boolean isServer() {
		return Conf.isServer();
	}

	
	public String Get(String Key) {
		return Conf.Get(Key);
	}

	public Vector<String> loadConfigFile(String filename) {
		return Conf.loadConfigFile(filename);
	}

	public void Msg1(String message) {
		Log.Msg1(message);
	}

	public String getCurrentTime() {
		return Log.getCurrentTime();
	}

	public void err(String txt1, String txt2) {
		Msg.err(txt1,txt2);
	}

	public void warn(String txt1, String txt2) {
		Msg.warn(txt1,txt2);
	}

	public void info(String txt1, String txt2) {
		Msg.info(txt1,txt2);
	}

	/**
	 * Returns the lines in order, without line endings, decoded with the platform default charset.
	 * A missing resource prints a note and gives an empty vector. An IOException prints the stack
	 * trace and keeps the lines read so far.
	 */
	public Vector<String> readResourceFile(String Resource) {
	    Vector<String> ret = new Vector<String>();
	    try {
			InputStream res = getResourceAsStream(Resource);
			if (res != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(res));
				String s;
				while ((s = br.readLine()) != null)
					ret.add(s);
				br.close();
			} else {
				System.out.println("Resource " + Resource + " not found!");			
			}
		} catch (IOException e) {	
			
			e.printStackTrace();
		}
	    
	    return ret;
	}

	@Override
	public ImageService getPluginImageService() {
		// Read from the static field on each call, so a later reassignment in ConfigApplication is
		// seen here.
		return ConfigApplication.pluginImageService;
	}

	@Override
	public ImageService getImageService() {
		return ConfigApplication.imageService;
	}

	public ImageService getFotoImageService() {
		return ConfigApplication.fotoImageService;
	}

	/**
	 * The leading slash makes the name resolve from the classpath root rather than from the
	 * package letto. Example: "conf.txt" is looked up as "/conf.txt".
	 */
	private InputStream getResourceAsStream(String Resource)
	{
		InputStream res = null;
		// Both the server branch, in either mode, and the non-server branch build the same path.
		if (isServer())
		{
			if (resMode == Conf.RES_MODE.SCHULE) res = ServerConfigurationLettoserver.class.getResourceAsStream("/" + Resource);
			else res = ServerConfigurationLettoserver.class.getResourceAsStream("/" + Resource);
		}
		else
		{
			res = ServerConfigurationLettoserver.class.getResourceAsStream("/" + Resource);
		}
		return res;
	}

	public void setResMode(Conf.RES_MODE resMode)
	{ this.resMode = resMode; }

	public Conf.RES_MODE getResMode() {
		return resMode;
	}

}
