package org.ixrenix.security.biothentic;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class BiothenticReaderTest {
	/** Debian's libpcsclite, the WinSCard of Linux, on either machine this runs on. */
	static String getPathLibWinSCard() {
		File file=new File("/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
		if (file.exists()==false) {
			file=new File("/usr/lib/aarch64-linux-gnu/libpcsclite.so.1");
		}
		return (file.getPath());
	}

	@BeforeClass
	public static void loadLibrary() {
		System.loadLibrary("mtbio");
	}

	@Test
	public void initCodes() {
		BiothenticReader reader=new BiothenticReader();
		assertEquals(BiothenticReader.MTBIO_S_SUCCESS, reader.initDllWinSCard(getPathLibWinSCard()));
		assertEquals(BiothenticReader.MTBIO_S_SUCCESS, reader.initDllBioPCSC("target/stubs/BioPCSC.dll"));
		assertEquals(BiothenticReader.MTBIO_E_ERR_FILE_NOT_FOUND, reader.initDllBioSAM("target/stubs/none.dll"));
		assertEquals(BiothenticReader.MTBIO_E_ERR_DLL_LOAD, reader.initDllBioSCard("pom.xml"));
		// A library that loads but has no SCard functions is no WinSCard.
		assertEquals(BiothenticReader.MTBIO_E_ERR_DLL_LOAD, reader.initDllWinSCard("target/stubs/BioApp2E006.dll"));
		assertEquals(BiothenticReader.MTBIO_S_SUCCESS, reader.freeDllBioPCSC());
		assertEquals(BiothenticReader.MTBIO_S_SUCCESS, reader.freeDllWinSCard());
	}
}
