/*
 * Checks that JKSGenerateMain, given a socket.properties, writes a keystore that
 * SocketMessageHandler.setProtocolContext can load. It compares the subject of the signing
 * certificate held by SAMLProtocolContext with the subject of the certificate in the PFX named by
 * the properties. The example files are copied into a temporary folder first, so the run works
 * only on copies.
 */
package gov.valnotro.gpin.sp.util.metadata;

import static org.junit.Assert.assertEquals;

import com.etri.saml2.protocol.profiles.SAMLProtocolContext;

import gov.valnotro.gpin.sp.common.SocketMessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JKSGenerateMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void makesTheKeystoreThatSetProtocolContextLoads() throws Exception {
		// 003_proxy의 SOCKET 예제 폴더(socket.properties + pfx)를 복사해서 만든다
		File dir = tmp.newFolder("SOCKET");
		// This path is resolved against the working directory, so 003_proxy is found only when the
		// test runs from the 001_gpin module folder.
		for (File f : new File("../003_proxy/SOCKET").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
			}
		}
		JKSGenerateMain.main(new String[] { dir.getPath() + "/socket.properties" });

		SocketMessageHandler.setProtocolContext(dir.getPath());

		KeyStore pfx = KeyStore.getInstance("PKCS12");
		char[] password = SocketMessageHandler.samlProperty.getProperty("CERT_PFX_PASSWORD").toCharArray();
		try (FileInputStream fis = new FileInputStream(new File(dir, SocketMessageHandler.samlProperty.getProperty("CERT_PFX_FILE_NAME")))) {
			pfx.load(fis, password);
		}
		// The certificate is taken from the first alias in the PFX. Only the subject names are
		// compared, not the whole certificates.
		X509Certificate cert = (X509Certificate) pfx.getCertificate(pfx.aliases().nextElement());
		assertEquals(cert.getSubjectX500Principal(), SAMLProtocolContext.getSelfCertificateForSignature().getSubjectX500Principal());
	}
}
