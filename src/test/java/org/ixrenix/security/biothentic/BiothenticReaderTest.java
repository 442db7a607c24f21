/*
 * Exercises the JNI reader directly against the system PC/SC library and the SDK stub files in
 * target/stubs, after loadLibrary has loaded libmtbio once for the class. The helpers
 * getPathLibWinSCard, ATR and layOutBin are also used by BiothenticAppletTest. Tests compare the
 * result codes of the initDll and freeDll calls, the text of the dumps, and what main prints to
 * standard output.
 */
package org.ixrenix.security.biothentic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BiothenticReaderTest {
	/** Debian's libpcsclite, the WinSCard of Linux, on either machine this runs on. */
	static String getPathLibWinSCard() {
		File file=new File("/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
		if (file.exists()==false) {
			// If neither path exists, the aarch64 one is still returned unchecked.
			file=new File("/usr/lib/aarch64-linux-gnu/libpcsclite.so.1");
		}
		return (file.getPath());
	}

	static final String ATR="ATR 3B 95 13 81 01 80 73 FF 01 00 0B";

	/** Lays out fileBin as the user does: the JNI library as mtbio-x86.dll and the SDK stand-ins. */
	static File layOutBin(File fileBin) throws IOException {
		fileBin.mkdirs();
		// Files.copy throws if a target file already exists, so fileBin must not hold these names
		// yet.
		Files.copy(new File("target/libmtbio.so").toPath(), new File(fileBin, "mtbio-x86.dll").toPath());
		// listFiles returns null when target/stubs is missing, which ends in a
		// NullPointerException.
		for (File file : new File("target/stubs").listFiles()) {
			Files.copy(file.toPath(), new File(fileBin, file.getName()).toPath());
		}
		return (fileBin);
	}

	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	@BeforeClass
	public static void loadLibrary() {
		// Looks up libmtbio.so on java.library.path; every test calls native methods after this.
		System.loadLibrary("mtbio");
	}

	@Test
	public void initCodes() {
		BiothenticReader reader=new BiothenticReader();
		assertEquals(BiothenticReader.MTBIO_S_SUCCESS, reader.initDllWinSCard(getPathLibWinSCard()));
		assertEquals(BiothenticReader.MTBIO_S_SUCCESS, reader.initDllBioPCSC("target/stubs/BioPCSC.dll"));
		// A missing file and a file that exists but is no library give different codes.
		assertEquals(BiothenticReader.MTBIO_E_ERR_FILE_NOT_FOUND, reader.initDllBioSAM("target/stubs/none.dll"));
		assertEquals(BiothenticReader.MTBIO_E_ERR_DLL_LOAD, reader.initDllBioSCard("pom.xml"));
		// A library that loads but has no SCard functions is no WinSCard.
		assertEquals(BiothenticReader.MTBIO_E_ERR_DLL_LOAD, reader.initDllWinSCard("target/stubs/BioApp2E006.dll"));
		assertEquals(BiothenticReader.MTBIO_S_SUCCESS, reader.freeDllBioPCSC());
		assertEquals(BiothenticReader.MTBIO_S_SUCCESS, reader.freeDllWinSCard());
	}

	@Test
	public void dumpAllInfoOfTheVirtualReader() {
		BiothenticReader reader=new BiothenticReader();
		assertEquals(BiothenticReader.MTBIO_S_SUCCESS, reader.initDllWinSCard(getPathLibWinSCard()));
		String s=reader.getDumpAllInfo();
		reader.freeDllWinSCard();
		assertTrue(s, s.startsWith("Reader: Virtual PCD 00 00\nReader: Virtual PCD 00 01\n"));
		assertTrue(s, s.contains("Virtual PCD 00 01: card present\n"));
		assertTrue(s, s.contains("Smart card (Virtual PCD 00 00): "+ATR+", protocol T=1\n"));
		assertTrue(s, s.contains("SAM (Virtual PCD 00 01): "+ATR));
	}

	@Test
	public void dumpBeforeWinSCardIsLoaded() {
		BiothenticReader reader=new BiothenticReader();
		// Freeing first makes sure no WinSCard is loaded when the dump runs.
		reader.freeDllWinSCard();
		assertEquals("ERROR WinSCard not loaded\n", reader.getDumpSmartCardInfo());
	}

	@Test
	public void mainWithWinSCardAndSDKFolder() throws IOException {
		File fileBin=layOutBin(folder.newFolder("bin"));
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		PrintStream stdout=System.out;
		// Autoflush keeps every println in out; the finally restores the real stdout even when
		// main throws.
		System.setOut(new PrintStream(out, true));
		try {
			BiothenticReader.main(new String[] {getPathLibWinSCard(), fileBin.getPath()+File.separator});
		} finally {
			System.setOut(stdout);
		}
		String s=out.toString();
		assertTrue(s, s.contains("s: Reader: Virtual PCD 00 00\n"));
		assertTrue(s, s.contains(ATR));
		assertTrue(s, s.endsWith("End !\n"));
	}
}
