/*
 * Declares the Java side of a native bridge library: the init functions take a library path and
 * return a status code, the dump functions return text, and the free functions release what init
 * loaded. Native methods link only after the bridge library has been loaded, which the applet or
 * main must do before any call. The standalone main runs the whole sequence once: load the bridge,
 * initialise the five libraries, dump all information, then free them in the same order.
 */
package org.ixrenix.security.biothentic;

public class BiothenticReader {
	/**
	 * Status values returned by the init functions; the applet treats anything other than 0 as
	 * failure.
	 */
	final static public long MTBIO_S_SUCCESS=0;	
	final static public long MTBIO_E_ERR_FILE_NOT_FOUND=1;
	final static public long MTBIO_E_ERR_DLL_LOAD=2;
	
	native public String getDumpAllInfo();
	native public String getDumpReaderList();
	native public String getDumpReaderInfo();
	native public String getDumpSmartCardInfo();
	native public String getDumpSAMInfo();
	
	native public long initDllWinSCard(String sPathLib);
	native public long initDllBioPCSC(String sPathLib);
	native public long initDllBioSCard(String sPathLib);
	native public long initDllBioSAM(String sPathLib);
	native public long initDllBioApp(String sPathLib);

	native public long freeDllWinSCard();
	native public long freeDllBioPCSC();
	native public long freeDllBioSCard();
	native public long freeDllBioSAM();
	native public long freeDllBioApp();
	
	public static void main(String[] args) {
		System.out.println("Start ! ");

		// 32Bit variante (wenn Applikation mit 32Bit-Java gestartet wird)
        String sPathLibWinSCard="C:\\Windows\\System32\\WinSCard.dll";
        String sPathLibBio="C:\\Program Files\\id3 Semiconductors\\Biothentic SDK\\Bin\\";
        // This second default replaces the one above.
        sPathLibBio="C:\\Users\\jdoe\\.modula\\dll\\";
        // A WinSCard file and an SDK folder given as arguments replace both.
        if (args.length==2) {
        	sPathLibWinSCard=args[0];
        	sPathLibBio=args[1];
        }
        String sPathLibBioPCSC=sPathLibBio+"BioPCSC.dll";
        String sPathLibBioSCard=sPathLibBio+"BioSCard.dll";
        String sPathLibBioSAM=sPathLibBio+"BioSAM.dll";
        String sPathLibBioApp=sPathLibBio+"BioApp2E006.dll";
        // This absolute path must be loaded before the first native call below.
        System.load(sPathLibBio+"mtbio-x86.dll");

        BiothenticReader reader=new BiothenticReader();
        // Unlike the applet, main ignores the returned status codes and carries on whatever they
        // are.
        reader.initDllWinSCard(sPathLibWinSCard);
        reader.initDllBioPCSC(sPathLibBioPCSC);
        reader.initDllBioSCard(sPathLibBioSCard);
        reader.initDllBioSAM(sPathLibBioSAM);
        reader.initDllBioApp(sPathLibBioApp);
        
        String s=reader.getDumpAllInfo();
        System.out.println( "s: "+s);
        
        reader.freeDllWinSCard();
        reader.freeDllBioPCSC();
        reader.freeDllBioSCard();
        reader.freeDllBioSAM();
        reader.freeDllBioApp();

		System.out.println("End !");
	}
}
