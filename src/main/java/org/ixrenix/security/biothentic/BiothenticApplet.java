/*
 * Builds a small Swing applet that loads a native bridge library and then lets the user dump
 * biometric reader information through it. During init the bridge library is loaded from a bin
 * folder under the user's home, a BiothenticReader is created, and the UI is built. Pressing the
 * button calls dumpAllInfo, which first initialises the five platform and SDK libraries through
 * the reader and then appends the native dump to the log area. The text fields are read at click
 * time, and a success flag stops a second load.
 */
package org.ixrenix.security.biothentic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class BiothenticApplet extends JApplet{
	private static final long serialVersionUID = 1L;
	/**
	 * Version string printed at startup and returned by getVersion.
	 */
	public static final String VERSION="1.0.5";
	
	public String getVersion() {return(VERSION);}

	BiothenticReader reader;
	
	String sLocalApplicationSubDir;
	String sPathLibWinSCard;
	String sBiothenticReaderSharedLib;
	/**
	 * Set only after all five init calls succeed; a partial failure leaves it false, so the next
	 * click retries every step.
	 */
	private boolean bLibLoaded=false;
	
	JPanel panel;
	JTextField jtPathLibWinSCard;
	JTextField jtPathLibBio;
	JButton btnGetReaderInfo;	
	JTextArea taLogText;


    @Override
    public synchronized void init() {
    	System.out.println("/**");
    	System.out.println(" * BiothenticApplet version "+VERSION);
    	System.out.println(" */");

        // Must be set before createUserInterface, which uses it as the initial text of the
        // WinSCard field.
        sPathLibWinSCard="C:\\Windows\\System32\\WinSCard.dll";

        sLocalApplicationSubDir=getParameter("sLocalApplicationSubDir");
        sBiothenticReaderSharedLib=getParameter("sBiothenticReaderSharedLib");
        // Without this parameter no library is loaded here, and the first native call on reader
        // throws UnsatisfiedLinkError.
        if (sBiothenticReaderSharedLib!=null) {
            String s=getUserDirBin()+File.separator+sBiothenticReaderSharedLib;
            // The first check keeps the bin folder under user.home and the second keeps the
            // library file under bin, both on canonical paths, so a ".." in either parameter
            // cannot lead System.load elsewhere.
            if (isInsideDir(System.getProperty("user.home"), getUserDirBin())
                    && isInsideDir(getUserDirBin(), s)) {
            	System.out.println("Sytem.load: "+s);
                System.load(s);
            } else {
                System.out.println("ERROR shared lib outside of "+getUserDirBin()+": "+s);
            }
        }

        reader=new BiothenticReader();

		createUserInterface();
    }
    
       
    @Override
    protected void finalize() throws Throwable {
        super.finalize();   
        freeAllSharedLib();
    }
    
    public boolean isFileExists (String sFilename) {
    	File file=new File(sFilename);
    	if (file.exists()==false) {
    		// Writes to the log area, so the UI must already exist.
    		taLogText.append("ERROR file doesn't exists "+sFilename+"\n");
    		return (false);
    	}
    	return (true);
    }
    
    
    public boolean loadAllSharedLib() {
    	if (bLibLoaded==true) {
    		return (true);
    	}
    	
    	// This local reads the field's current text, so any edit by the user applies to the next
    	// attempt.
    	String sPathLibWinSCard=jtPathLibWinSCard.getText();
    	// The path is joined directly to the file name, so it needs a trailing separator;
    	// createUserInterface supplies one.
    	String sPathLibBioPCSC=jtPathLibBio.getText()+"BioPCSC.dll";
    	String sPathLibBioSCard=jtPathLibBio.getText()+"BioSCard.dll";
    	String sPathLibBioSAM=jtPathLibBio.getText()+"BioSAM.dll";
    	String sPathLibBioApp=jtPathLibBio.getText()+"BioApp2E006.dll";
    	    	
    	/** Abort is anyone file doesn't exists */
    	if (isFileExists (sPathLibWinSCard)==false) {return (false);}
    	if (isFileExists (sPathLibBioPCSC)==false) {return (false);}
    	if (isFileExists (sPathLibBioSCard)==false) {return (false);}
    	if (isFileExists (sPathLibBioSAM)==false) {return (false);}
    	if (isFileExists (sPathLibBioApp)==false) {return (false);}
    	
    	long lRet=0;
    	// The libraries are initialised in a fixed order, and the first status other than
    	// MTBIO_S_SUCCESS is logged and stops the rest.
    	lRet=reader.initDllWinSCard(sPathLibWinSCard);
        if (lRet!=BiothenticReader.MTBIO_S_SUCCESS) {
            taLogText.append("ERROR in initDllWinSCard() code : "+lRet+"\n");
            return (false);  
    	}
    	
        lRet=reader.initDllBioPCSC(sPathLibBioPCSC);
    	if (lRet!=BiothenticReader.MTBIO_S_SUCCESS) {
            taLogText.append("ERROR in initDllBioPCSC() code : "+lRet+"\n");
            return (false);  
    	}
    	
        lRet=reader.initDllBioSCard(sPathLibBioSCard);
    	if (lRet!=BiothenticReader.MTBIO_S_SUCCESS) {
            taLogText.append("ERROR in initDllBioSCard() code : "+lRet+"\n");
            return (false);  
    	}
  
        lRet=reader.initDllBioSAM(sPathLibBioSAM);
    	if (lRet!=BiothenticReader.MTBIO_S_SUCCESS) {
            taLogText.append("ERROR in initDllBioSAM() code : "+lRet+"\n");
            return (false);  
    	}
    	
        lRet=reader.initDllBioApp(sPathLibBioApp);
    	if (lRet!=BiothenticReader.MTBIO_S_SUCCESS) {
            taLogText.append("ERROR in initDllBioApp() code : "+lRet+"\n");
            return (false);  
    	}
    	bLibLoaded=true;
    	return (true);
    }
   
    public void freeAllSharedLib() {
    	// Calls all five free functions whatever was loaded, ignoring their status codes.
    	reader.freeDllWinSCard();
    	reader.freeDllBioPCSC();
    	reader.freeDllBioSCard();
    	reader.freeDllBioSAM();
    	reader.freeDllBioApp();
    }
   
    public void dumpAllInfo() {
    	System.out.println("/**");
    	System.out.println(" * getReaderInfo");
    	System.out.println(" */");
    	// Loads the libraries lazily, on the first click, so the user can correct the paths in the
    	// fields first.
    	if (loadAllSharedLib()==false) {return;}

 
    	String s=reader.getDumpAllInfo();
    	taLogText.append("dumpAllInfo\n"+s);
    }    
  
    public void createUserInterface() {
        String sPathLibBio=getUserDirBin()+File.separator;
        /** Look and feel windows */
        try {
            // If this fails, the trace is printed and the default look and feel stays in use.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
            e.printStackTrace();
        }

		panel=new JPanel();
        panel.setLayout(new GridBagLayout());
		
        GridBagConstraints c = new GridBagConstraints();		 
        c.gridx=0; c.gridy=1;
        panel.add(new JLabel("WinSCard DLL file: "), c);

        jtPathLibWinSCard=new JTextField(sPathLibWinSCard);
        jtPathLibWinSCard.setColumns(40);
        c.gridx=1; c.gridy=1;
        panel.add(jtPathLibWinSCard, c);

        c.gridx=0; c.gridy=2;
        panel.add(new JLabel("Bio DLL path: "), c);

        jtPathLibBio=new JTextField(sPathLibBio);
        jtPathLibBio.setColumns(40);
        c.gridx=1; c.gridy=2;
        panel.add(jtPathLibBio, c);

    
        btnGetReaderInfo=new JButton("Dump all info");
        btnGetReaderInfo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dumpAllInfo();			}
        });
        // The gridwidth of 2 set here also carries over to the log area below.
        c.gridx=0; c.gridy=3; c.gridwidth=2;
        panel.add(btnGetReaderInfo, c);

		c.gridx=0; c.gridy=4;
		c.gridwidth=2;
		c.gridheight=10;
		
		taLogText=new JTextArea("Log ...\n", 10, 53);		
		JScrollPane p=new JScrollPane(taLogText);
		panel.add(p, c);
        getContentPane().add(panel);
        setSize(500, 400);
	}
    
    private String getUserDirApplication() {
        // For example, with user.home "/home/u" and subdir "app" this gives "/home/u/app", and
        // getUserDirBin gives "/home/u/app/bin".
        return(System.getProperty("user.home")+File.separator+sLocalApplicationSubDir);
    }
	
    private String getUserDirBin() {
        return(getUserDirApplication()+File.separator+"bin");
    }

    private static boolean isInsideDir(String sBaseDir, String sPath) {
        try {
            String sBase=new File(sBaseDir).getCanonicalPath();
            String sChild=new File(sPath).getCanonicalPath();
            // The appended separator means the base folder itself does not count, and "/home/ab/x"
            // is not inside "/home/a"; an IOException from canonicalising counts as outside.
            return (sChild.startsWith(sBase+File.separator));
        } catch (IOException e) {
            return (false);
        }
    }
        
}
