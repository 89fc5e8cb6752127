/*
 * Tests the mail messaging provider against GreenMail with SMTPS and IMAPS on dynamic loopback
 * ports. A message is sent, a reply threaded to it is delivered, and the provider fetches that
 * reply back. Field initialisers run in declaration order. The keystore is generated and its path
 * published before GreenMail starts, and the default SSL context is replaced to trust it. tearDown
 * restores the previous context.
 */
package app.host.module.channel

import app.host.channel.ProviderSendResult
import app.host.channel.VerpexCpanelMessagingProvider
import app.host.secrets.SecretsProvider
import app.shared.domain.ChannelConnectionConfig
import app.shared.domain.MailTransport
import app.shared.domain.OutboundCommercialAction
import app.shared.domain.TenantContext

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest

import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.Properties

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** GreenMail (SMTPS and IMAPS on loopback) stands in for the cPanel mail host. */
class VerpexCpanelMessagingProviderTest {
    private val mailbox = "sales@colter.test"
    /**
     * Runs the JDK's keytool to make an RSA key valid for two days. check fails construction with
     * keytool's output when it exits non-zero.
     */
    private val keystore: File = File(Files.createTempDirectory("greenmail").toFile(), "mail.p12").also { ks ->
        // A certificate for 127.0.0.1, so the mail client's server-identity check passes.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "greenmail", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", ks.path, "-storepass", "changeit", "-keypass", "changeit",
        ).redirectErrorStream(true).start()
        check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
        // GreenMail reads these properties when it starts, so they must be set before the
        // greenMail field below is initialised.
        System.setProperty("greenmail.tls.keystore.file", ks.path)
        System.setProperty("greenmail.tls.keystore.password", "changeit")
    }
    /**
     * Dynamic ports avoid clashes. The provider is later pointed at whichever ports were actually
     * bound.
     */
    private val greenMail = GreenMail(arrayOf(ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.IMAPS.dynamicPort())).apply {
        start()
        // The mailbox address is used as both the email and the login.
        setUser(mailbox, mailbox, "s3cret")
    }
    /**
     * Captured before the init block replaces the default, so tearDown can put back what other
     * tests rely on.
     */
    private val previousContext = SSLContext.getDefault()

    init {
        // The provider uses the JVM's default SSL context: it is made to trust the test certificate.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            // The trust store holds only the generated certificate, so the replacement context
            // trusts nothing else while the test runs.
            init(KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "changeit".toCharArray()) } })
        }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
    }

    @AfterTest
    fun tearDown() {
        greenMail.stop()
        SSLContext.setDefault(previousContext)
    }

    /**
     * A null value stands for no secret: isPresent is false and readSecret returns null.
     */
    private class Secret(private val value: String?) : SecretsProvider {
        override fun isPresent() = value != null
        override fun readSecret() = value?.toByteArray()
    }

    /**
     * Both transports use TLS on the bound ports; only the password varies between providers.
     */
    private fun provider(password: String?) = VerpexCpanelMessagingProvider(
        ChannelConnectionConfig(
            identityId = "sales", mailboxAddress = mailbox, fromDisplayName = "Colter Sales",
            smtpHost = "127.0.0.1", smtpPort = greenMail.smtps.port, smtpTransport = MailTransport.SMTP_TLS,
            imapHost = "127.0.0.1", imapPort = greenMail.imaps.port, imapTransport = MailTransport.IMAP_TLS,
        ),
        Secret(password),
    )

    @Test
    fun `the provider sends over SMTPS and reads replies over IMAPS`() {
        val ctx = TenantContext("t1", "t1", "production")
        val provider = provider("s3cret")
        val sent = provider.sendMessage(ctx, OutboundCommercialAction("act-1", "buyer@client.test", "trace-1"), "Hello", "Intro text", null)
        // The result's text is the failure message, so a Failed result shows its reason.
        assertIs<ProviderSendResult.Sent>(sent, sent.toString())
        val delivered = greenMail.receivedMessages.single()
        assertEquals("Hello", delivered.subject)
        // The action's trace value travels as a message header.
        assertEquals("trace-1", delivered.getHeader("X-Colter-Trace").single())

        val reply = MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress("buyer@client.test"))
            setRecipient(Message.RecipientType.TO, InternetAddress(mailbox))
            subject = "Re: Hello"
            setText("Interested")
            // In-Reply-To carries the sent message id, which fetchReplies reports back as the
            // thread header.
            setHeader("In-Reply-To", sent.providerMessageId)
        }
        // The reply is placed straight into the mailbox through GreenMail's user manager, not sent
        // over SMTP.
        greenMail.userManager.getUser(mailbox).deliver(reply)
        assertTrue(provider.healthCheck())
        val fetched = provider.fetchReplies()
        assertEquals(null, fetched.failureReason)
        val inbound = fetched.messages.single()
        assertEquals("buyer@client.test", inbound.fromAddress)
        assertEquals(sent.providerMessageId, inbound.threadHeader)
        assertTrue(inbound.bodyText.contains("Interested"))

        // A wrong password is refused by the mail host; no secret means nothing is attempted.
        val before = greenMail.receivedMessages.size
        assertIs<ProviderSendResult.Failed>(provider("wrong").sendMessage(ctx, OutboundCommercialAction("act-2", "b@client.test", "t"), "x", "y", null))
        assertIs<ProviderSendResult.Failed>(provider(null).sendMessage(ctx, OutboundCommercialAction("act-3", "b@client.test", "t"), "x", "y", null))
        assertFalse(provider(null).healthCheck())
        // The received count is unchanged, so neither failed send delivered anything.
        assertEquals(before, greenMail.receivedMessages.size)
    }
}
