package org.ixrenix.security.biothentic;

public class HelloWorld {
	/**
	 * Bound from mtbio, which the static block loads from java.library.path.
	 */
	native public void printHello();
	
	static {
		/* Si jamais il y a un problème on obtient un UnsatisfiedLinkError */
		System.loadLibrary("mtbio");
	}

	
	public static void main(String[] args) {
		System.out.println("Start ! ");
		HelloWorld ah=new HelloWorld();
		ah.printHello();
		System.out.println("End !");
	}
}
