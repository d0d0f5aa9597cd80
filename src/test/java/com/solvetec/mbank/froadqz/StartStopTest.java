/*
 * Starts and stops the program, then binds each of its three listening ports to prove that stop
 * released them, and starts it again so later tests find it running.
 */
package com.solvetec.mbank.froadqz;

import static org.junit.Assert.*;

import com.solvetec.mbank.TestProgram;

import java.net.ServerSocket;

import org.junit.Test;

public class StartStopTest {

	@Test
	public void stopFreesThePorts() throws Exception {
		TestProgram.start();
		TestProgram.stop();
		for (int port : new int[] { TestProgram.YWQT_PORT, TestProgram.SMS_PORT, TestProgram.BILL_PORT }) {
			new ServerSocket(port).close();
		}
		TestProgram.start();
	}
}
