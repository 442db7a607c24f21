/*
 * Passes if printHello returns without throwing.
 */
package org.ixrenix.security.biothentic;

import org.junit.Test;

public class HelloWorldTest {
	@Test
	public void printHelloLinksAndRuns() {
		new HelloWorld().printHello();
	}
}
