/*
 * Runs MetadataGenerateMain on a temporary copy of the web app's WEB-INF and checks its output by
 * loading it the way the SAML library does. gpin-config.xml is loaded through IDMSConfig, the
 * signing key through SAMLProtocolContext, and the SP metadata through MetadataRepImpFile. A
 * second test runs the generator in a separate JVM from inside the copied folder, to show that a
 * bare file name is resolved there.
 */
package gov.valnotro.gpin.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.valnotro.gpin.sp.util.metadata.MetadataGenerateMain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.etri.saml2.common.Constant;
import com.etri.saml2.config.IDMSConfig;
import com.etri.saml2.configure.ConfigureDescriptor;
import com.etri.saml2.configure.KeyManagement;
import com.etri.saml2.imp.MetadataRepImpFile;
import com.etri.saml2.protocol.profiles.SAMLProtocolContext;

public class MetadataGenerateMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** saml.properties, the PFX and the templates only */
	File webInfCopy() throws Exception {
		File webInf = tmp.newFolder();
		Path from = Paths.get(WebAppTest.WEB_INF);
		// Only these five inputs are copied, so the other files that the assertions read, such as
		// gpin-config.xml, must come from the generator run.
		for (String f : new String[] { "saml.properties", "keystore/sp-test.pfx", "metadata/vm/metadata.vm",
				"metadata/vm/saml-config.vm", "metadata/vm/sp-endpoints.vm" }) {
			Path to = webInf.toPath().resolve(f);
			// The keystore and metadata/vm subfolders have to exist before Files.copy can write
			// into them.
			Files.createDirectories(to.getParent());
			Files.copy(from.resolve(f), to);
		}
		return webInf;
	}

	@Test
	public void writesTheKeystoreMetadataAndConfigThatTheLibraryLoads() throws Exception {
		File webInf = webInfCopy();

		MetadataGenerateMain.main(new String[] { webInf.getPath() + "/saml.properties" });

		IDMSConfig config = IDMSConfig.getInstance();
		config.loadConfigurator(webInf.getPath() + "/gpin-config.xml");
		ConfigureDescriptor sp = config.getConfigureDescriptor();
		assertEquals("TESTSP000001", sp.getEntityID());
		assertEquals("http://localhost:9902/G-PIN_Client/example/acs.jsp", sp.getSPSSODescriptor().getAssertionConsumerService(0).getLocation());

		KeyManagement key = sp.getKeyManagement(Constant.Key_Sign);
		// The key path, password, alias and key password are read back from the generated config
		// and given to the library, so any wrong value written into gpin-config.xml makes this
		// call fail.
		SAMLProtocolContext.setPKICertificatesAndKeys(key.getKeyStorePath(), key.getKeyStorePassword(), key.getKeyAlias(), key.getKeyPassword());
		MetadataRepImpFile.setMetadataDirectory(sp.getMetadataLocation());
		// The certificate that the library signs with must equal the encryption certificate
		// published in the generated metadata for TESTSP000001.
		assertEquals(SAMLProtocolContext.getSelfCertificateForSignature(),
				new MetadataRepImpFile().getEntityDescriptor("TESTSP000001").getEncryptionCertificate());
	}

	@Test
	public void takesABareFileNameInTheWebInfFolder() throws Exception {
		File webInf = webInfCopy();
		// Starts a child JVM on the same class path with the copied folder as its working
		// directory, and writes its output to out.txt there. An exit code of 0 and a config that
		// names TESTSP000001 show that the relative name saml.properties was found in that folder.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), MetadataGenerateMain.class.getName(), "saml.properties")
				.directory(webInf).redirectErrorStream(true).redirectOutput(new File(webInf, "out.txt")).start();
		assertEquals(0, p.waitFor());
		assertTrue(new String(Files.readAllBytes(webInf.toPath().resolve("gpin-config.xml"))).contains("TESTSP000001"));
	}
}
