/*
 * Runs BiothenticApplet as a desktop program, standing in as its applet stub. main splits each
 * argument at its first '=' into mParameter, which getParameter serves, returning null for absent
 * names. The applet gets the stub before init and start, then sits in a packed frame whose closing
 * exits the JVM.
 */
package org.ixrenix.security.biothentic;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Starts BiothenticApplet where no applet host runs, and does the host's part only: the
 * applet's parameters come as name=value arguments.
 */
public class BiothenticAppletViewer implements AppletStub {
	Map<String, String> mParameter=new HashMap<String, String>();

	public boolean isActive() {return (true);}
	public URL getDocumentBase() {return (null);}
	public URL getCodeBase() {return (null);}
	public String getParameter(String sName) {return (mParameter.get(sName));}
	public AppletContext getAppletContext() {return (null);}
	public void appletResize(int iWidth, int iHeight) {}

	public static void main(String[] args) {
		BiothenticAppletViewer viewer=new BiothenticAppletViewer();
		for (String s : args) {
			int i=s.indexOf('=');
			// An argument without '=' makes indexOf return -1 and substring throw; any later '='
			// stays in the value.
			viewer.mParameter.put(s.substring(0, i), s.substring(i+1));
		}
		BiothenticApplet applet=new BiothenticApplet();
		applet.setStub(viewer);
		applet.init();
		applet.start();
		JFrame frame=new JFrame("BiothenticApplet "+applet.getVersion());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.pack();
		frame.setVisible(true);
	}
}
