/*
 * Tests the applet through BiothenticAppletViewer.main under a temporary home. startApplet lays
 * out the JNI library and SDK files, starts the viewer, takes the applet from the newest frame and
 * points its WinSCard path at the system PC/SC library. Each test then clicks the reader-info
 * button and checks the log text, and closeFrames disposes every frame afterwards.
 */
package org.ixrenix.security.biothentic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs under Xvfb: the viewer shows the applet in a window. */
public class BiothenticAppletTest {
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	File fileBin;

	/** Starts the applet as the viewer does, with user.home and ~/.modula/bin laid out as a user's. */
	BiothenticApplet startApplet() throws IOException {
		// Set before main runs, so the applet's init already sees the temporary root as home.
		System.setProperty("user.home", folder.getRoot().getPath());
		fileBin=BiothenticReaderTest.layOutBin(new File(folder.getRoot(), ".modula/bin"));
		BiothenticAppletViewer.main(new String[] {"sLocalApplicationSubDir=.modula", "sBiothenticReaderSharedLib=mtbio-x86.dll"});
		Frame[] frames=Frame.getFrames();
		// Relies on the viewer's frame being last in getFrames and on the applet being the content
		// pane's first component, as main adds it.
		BiothenticApplet applet=(BiothenticApplet)((JFrame)frames[frames.length-1]).getContentPane().getComponent(0);
		// Overwritten before any click, so the dump uses the system PC/SC library.
		applet.jtPathLibWinSCard.setText(BiothenticReaderTest.getPathLibWinSCard());
		return (applet);
	}

	@After
	public void closeFrames() {
		for (Frame frame : Frame.getFrames()) {
			frame.dispose();
		}
	}

	String clickDumpAllInfo(BiothenticApplet applet) {
		applet.btnGetReaderInfo.doClick();
		return (applet.taLogText.getText());
	}

	@Test
	public void dumpAllInfoLogsTheVirtualReader() throws IOException {
		BiothenticApplet applet=startApplet();
		String s=clickDumpAllInfo(applet);
		assertTrue(s, s.startsWith("Log ...\ndumpAllInfo\nReader: Virtual PCD 00 00\nReader: Virtual PCD 00 01\n"));
		assertTrue(s, s.contains(BiothenticReaderTest.ATR));
		// Once loaded, the libraries are not checked and initialised again.
		new File(fileBin, "BioSAM.dll").delete();
		// The log keeps growing: the second click appends one more dump after the first without
		// repeating the header, and the deleted BioSAM.dll raises no error.
		assertEquals(s+s.substring("Log ...\n".length()), clickDumpAllInfo(applet));
	}

	@Test
	public void missingSDKFileIsLogged() throws IOException {
		BiothenticApplet applet=startApplet();
		File file=new File(fileBin, "BioSAM.dll");
		file.delete();
		String s=clickDumpAllInfo(applet);
		assertTrue(s, s.endsWith("ERROR file doesn't exists "+file.getPath()+"\n"));
	}

	@Test
	public void sdkFileThatIsNoLibraryIsLogged() throws IOException {
		BiothenticApplet applet=startApplet();
		Files.write(new File(fileBin, "BioPCSC.dll").toPath(), "no library".getBytes());
		String s=clickDumpAllInfo(applet);
		assertTrue(s, s.endsWith("ERROR in initDllBioPCSC() code : 2\n"));
	}
}
