package com.ibm.team.repository.provision.it;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs a test class against one framework, started as the README's start command does.
 */
public abstract class StartedHost {

	static Host host;

	@BeforeClass
	public static void start() throws Exception {
		host = Host.start();
	}

	@AfterClass
	public static void stop() {
		host.close();
	}
}
