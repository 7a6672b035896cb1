/*
 * Checks XpSUtil.verify against a signature made in the test itself. A fresh 1024-bit DSA key pair
 * is generated, its public key is written with Java object serialization, and random data of two
 * lengths is signed with SHA/DSA. verify, given the data, key and signature file paths, is
 * expected to return true for each length.
 */
package com.ge.med.terra.xpv.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XpSUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dsaSignedDicomdirOfAnyLengthVerifies() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		File pub = tmp.newFile("public.key");
		try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(pub))) {
			o.writeObject(kp.getPublic());
		}
		// shorter than one 32K chunk, and one chunk and a part
		for (int n : new int[] {1000, 40000}) {
			byte[] d = new byte[n];
			// The generator is seeded with n, so the data is the same on every run.
			new java.util.Random(n).nextBytes(d);
			File dicomdir = tmp.newFile("DICOMDIR" + n);
			Files.write(dicomdir.toPath(), d);
			Signature dsa = Signature.getInstance("SHA/DSA");
			dsa.initSign(kp.getPrivate());
			dsa.update(d);
			File sig = tmp.newFile("sig" + n);
			Files.write(sig.toPath(), dsa.sign());
			// The message is the length, so a failure names which size did not verify.
			assertTrue("" + n, XpSUtil.verify(dicomdir.getPath(), pub.getPath(), sig.getPath()));
		}
	}
}
