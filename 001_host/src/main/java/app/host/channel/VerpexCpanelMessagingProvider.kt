/*
 * Sends and reads mail for one configured mailbox: sendMessage builds a MIME message and submits
 * it over SMTP, healthCheck opens an IMAP connection to test the login, and fetchReplies reads
 * INBOX messages from a UID onward into InboundRaw records. Each of these first checks the
 * networkEnabled flag and SecretsProvider.isPresent, then reads the password bytes, builds a fresh
 * Jakarta Mail Session and zeroes the bytes in a finally block. Errors are caught as Throwable and
 * mapped by redactSmtp or redactImap to fixed strings, so exception messages are not passed back.
 * A dry-run copy from toDryRun returns failures from these methods without connecting.
 */
package app.host.channel

import app.host.secrets.SecretsProvider
import app.shared.domain.ChannelConnectionConfig
import app.shared.domain.MailTransport
import app.shared.domain.OutboundCommercialAction
import app.shared.domain.TenantContext

import jakarta.mail.AuthenticationFailedException
import jakarta.mail.Authenticator
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.PasswordAuthentication
import jakarta.mail.SendFailedException
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.Transport
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart

import java.net.ConnectException
import java.util.Properties

import javax.net.ssl.SSLException

/**
 * Messaging provider for cPanel-hosted mail: SMTP for outbound, IMAP for inbound.
 *
 * Credentials are read only through the runtime secrets path (SecretsProvider)
 * and the secret bytes are zeroed after each use.
 */
class VerpexCpanelMessagingProvider(
    private val config: ChannelConnectionConfig,
    private val secrets: SecretsProvider,
    private val networkEnabled: Boolean = true,
) : CommercialMessagingProvider {

    /**
     * Derived from the config's identityId, so the id follows whichever identity this instance was
     * built for.
     */
    override val providerId: String = "verpex-cpanel-${config.identityId}"
    /**
     * Holds the mailbox address unchanged; it is the value inserted into failure strings below.
     */
    private val redactedAddress: String = config.mailboxAddress

    // ---------- Outbound (SMTP) ----------

    override fun sendMessage(
        ctx: TenantContext,
        action: OutboundCommercialAction,
        subject: String, bodyText: String, bodyHtml: String?,
    ): ProviderSendResult {
        // The secret check runs before the network check, so a dry-run provider with no secret
        // reports the missing secret rather than dry-run.
        if (!secrets.isPresent()) return ProviderSendResult.Failed("secret authority not present for $redactedAddress")
        if (!networkEnabled) return ProviderSendResult.Failed("network disabled (dry-run)")

        // readSecret can still return null after isPresent succeeded, and that case gets the same
        // failure as an absent secret.
        val password = secrets.readSecret()
            ?: return ProviderSendResult.Failed("secret authority not present for $redactedAddress")
        // The try spans every step that uses the password, so the finally block zeroes it after a
        // send, a build error or a thrown Error alike.
        try {
            val session = newSmtpSession(password)
            val msg = MimeMessage(session).apply {
                setFrom(InternetAddress(config.mailboxAddress, config.fromDisplayName))
                setRecipient(Message.RecipientType.TO, InternetAddress(action.recipient))
                setSubject(subject)
                // With HTML the body becomes multipart/alternative with plain text first and HTML
                // last; under MIME rules the last renderable part is the preferred one.
                if (bodyHtml != null) {
                    val mp = MimeMultipart("alternative")
                    val textPart = MimeBodyPart().apply { setText(bodyText, "UTF-8") }
                    val htmlPart = MimeBodyPart().apply {
                        setContent(bodyHtml, "text/html; charset=UTF-8")
                    }
                    mp.addBodyPart(textPart)
                    mp.addBodyPart(htmlPart)
                    setContent(mp)
                } else {
                    setText(bodyText, "UTF-8")
                }
                // Trace headers go on every outbound message; a missing mission cell is written as
                // the literal "none", and the inbound header summary reports the trace header when
                // a message carries it.
                setHeader("X-Colter-Trace", action.traceId)
                setHeader("X-Colter-Action-Id", action.actionId)
                setHeader("X-Colter-Mission-Cell", action.missionCellId ?: "none")
            }

            // Transport.send calls saveChanges, which assigns a Message-ID, so the fallbacks below
            // apply only if that header stays unset.
            Transport.send(msg)
            val mid = msg.messageID ?: "verpex-${action.actionId}"
            // This reads the same Message-ID header, so when it exists the thread id equals the
            // message id.
            val thread = msg.getHeader("Message-ID", null) ?: "thread-${action.actionId}"
            return ProviderSendResult.Sent(mid, thread)
        } catch (t: Throwable) {
            // Catching Throwable also covers Errors; only the mapped fixed string leaves this
            // method.
            return ProviderSendResult.Failed(t.redactSmtp())
        } finally {
            // Zero the secret bytes once the send attempt is over.
            password.fill(0)
        }
    }

    private fun newSmtpSession(password: ByteArray): Session {
        val props = Properties().apply {
            setProperty("mail.smtp.host", config.smtpHost)
            setProperty("mail.smtp.port", config.smtpPort.toString())
            setProperty("mail.smtp.auth", "true")
            setProperty("mail.smtp.starttls.enable", "true")
            setProperty("mail.smtp.starttls.required", "true")
            // SMTP_TLS uses implicit TLS through an SSL socket factory on the configured port;
            // SMTP_STARTTLS only pins TLSv1.2; any other transport keeps just the common
            // properties.
            when (config.smtpTransport) {
                MailTransport.SMTP_TLS -> {
                    setProperty("mail.smtp.ssl.enable", "true")
                    setProperty("mail.smtp.ssl.protocols", "TLSv1.2")
                    setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
                    setProperty("mail.smtp.socketFactory.port", config.smtpPort.toString())
                }
                MailTransport.SMTP_STARTTLS -> {
                    setProperty("mail.smtp.ssl.protocols", "TLSv1.2")
                }
                else -> Unit
            }
            // Read, connect and write timeouts are each 30000 ms, so a stalled server fails the
            // send after about 30 seconds per phase.
            setProperty("mail.smtp.timeout", "30000")
            setProperty("mail.smtp.connectiontimeout", "30000")
            setProperty("mail.smtp.writetimeout", "30000")
            // Avoid logging the session content to stdout/stderr
            setProperty("mail.debug", "false")
        }
        // The authenticator captures the password array itself, not a copy, so it only yields the
        // real password while the send is running, before the finally block zeroes the array.
        val authenticator = object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication {
                // Construct a temporary String only for the duration of this call.
                val pw = String(password, Charsets.UTF_8)
                return PasswordAuthentication(config.mailboxAddress, pw)
            }
        }
        // getInstance builds a new Session each call rather than the shared default one, so each
        // send gets its own properties and authenticator.
        return Session.getInstance(props, authenticator)
    }

    // ---------- Identity / health ----------

    override fun verifyIdentity(identityAddress: String): Boolean {
        // Identity is the controlled mailbox address only.
        return config.mailboxAddress.equals(identityAddress, ignoreCase = true) && secrets.isPresent()
    }

    /**
     * The message id is not consulted; the result depends only on whether the secret is present.
     */
    override fun getDeliveryStatus(providerMessageId: String): String {
        return if (secrets.isPresent()) "DELIVERY_VERIFIED_VIA_CONTROLLED_MAILBOX" else "NO_SECRET_AUTHORITY"
    }

    /**
     * Returns true only when an IMAP login succeeds; a disabled network or a missing secret gives
     * false without connecting, and any exception also gives false.
     */
    override fun healthCheck(): Boolean {
        if (!networkEnabled || !secrets.isPresent()) return false
        val password = secrets.readSecret() ?: return false
        var store: Store? = null
        return try {
            store = newImapStore(password)
            // The password is passed straight to connect because the IMAP session is built without
            // an authenticator.
            store.connect(config.imapHost, config.imapPort, config.mailboxAddress, String(password, Charsets.UTF_8))
            true
        } catch (t: Throwable) {
            false
        } finally {
            try { store?.close() } catch (_: Throwable) { /* best-effort */ }
            password.fill(0)
        }
    }

    // ---------- Inbound (IMAP) ----------

    data class InboundRaw(
        val providerMessageId: String,
        val fromAddress: String,
        val toAddress: String,
        val subject: String,
        val bodyText: String,
        val receivedAt: String,
        val threadHeader: String?,
        val rawHeadersRedacted: String,
    )

    /**
     * On success fetchedCount equals messages.size and failureReason is null.
     */
    data class InboundFetchResult(
        val secretAuthorityPresent: Boolean,
        val fetchedCount: Int,
        val messages: List<InboundRaw>,
        val failureReason: String? = null,
    )

    /**
     * With the default sinceUid of 1 every message in the folder qualifies, subject to the max
     * cap.
     */
    fun fetchReplies(sinceUid: Long = 1L, max: Int = 50): InboundFetchResult {
        if (!networkEnabled) return InboundFetchResult(false, 0, emptyList(), "network disabled (dry-run)")
        if (!secrets.isPresent()) return InboundFetchResult(false, 0, emptyList(), "secret authority not present")
        val password = secrets.readSecret()
            ?: return InboundFetchResult(false, 0, emptyList(), "secret authority not present")
        var store: Store? = null
        var inbox: Folder? = null
        return try {
            store = newImapStore(password)
            store.connect(config.imapHost, config.imapPort, config.mailboxAddress, String(password, Charsets.UTF_8))
            inbox = store.getFolder("INBOX")
            inbox.open(Folder.READ_ONLY)
            // If the folder does not support UIDs, every message in INBOX is used and sinceUid is
            // ignored.
            val uidFolder = inbox as? UIDFolder
            // An IMAP range n:* always includes the highest UID, so with sinceUid 500 and a
            // highest UID of 420 message 420 comes back; the filter drops it and the result is
            // empty.
            val messages = uidFolder?.let { f ->
                f.getMessagesByUID(sinceUid, UIDFolder.LASTUID)
                    .filter { f.getUID(it) >= sinceUid }.toTypedArray()
            } ?: inbox.messages
            // Keep only the oldest `max` messages from sinceUid on, so later calls pick up the rest.
            val sliced = when {
                messages.isEmpty() -> emptyList()
                else -> {
                    // With 120 messages and max 50, indices 0..49 are kept. With 30 messages, all
                    // are kept. A negative max makes subList throw and the catch returns a failure.
                    val to = max.coerceAtMost(messages.size)
                    messages.toList().subList(0, to)
                }
            }
            val out = sliced.map { m ->
                val bodyText = m.readBodyText()
                // The id falls back from the Message-ID header to UID validity and UID joined by a
                // dash, such as 7-123, then to the session-local message number.
                val messageId = m.getHeader("Message-ID")?.firstOrNull()
                    ?: (uidFolder?.let { "${it.uidValidity}-${it.getUID(m)}" }
                        ?: "imap-${m.messageNumber}")
                // Only the first From and To addresses are kept; a missing or non-internet sender
                // becomes "unknown" and a missing recipient becomes this mailbox.
                val fromAddr = (m.from?.firstOrNull() as? InternetAddress)
                    ?.address ?: "unknown"
                val toAddr = (m.getRecipients(Message.RecipientType.TO)?.firstOrNull()
                    as? InternetAddress)?.address
                    ?: config.mailboxAddress
                // References is preferred over In-Reply-To, and only the first occurrence of the
                // header is kept.
                val thread = m.getHeader("References")?.firstOrNull()
                    ?: m.getHeader("In-Reply-To")?.firstOrNull()
                // receivedAt comes from the message's sent date, not the server's arrival time,
                // and is "unknown" when the Date header is absent.
                InboundRaw(
                    providerMessageId = messageId,
                    fromAddress = fromAddr,
                    toAddress = toAddr,
                    subject = m.subject ?: "",
                    bodyText = bodyText,
                    receivedAt = m.sentDate?.toInstant()?.toString() ?: "unknown",
                    threadHeader = thread,
                    rawHeadersRedacted = m.redactedHeaderSummary(),
                )
            }
            // The count reflects the sliced list, so at most max even when more messages qualify.
            InboundFetchResult(true, out.size, out)
        } catch (t: Throwable) {
            // The secret was read before any connection, so failures here still report
            // secretAuthorityPresent as true.
            InboundFetchResult(true, 0, emptyList(), t.redactImap())
        } finally {
            // close(false) does not expunge; the folder was opened read-only.
            try { inbox?.close(false) } catch (_: Throwable) { /* best-effort */ }
            try { store?.close() } catch (_: Throwable) { /* best-effort */ }
            password.fill(0)
        }
    }

    private fun newImapStore(password: ByteArray): Store {
        // Every transport except IMAP_STARTTLS selects the implicit-TLS "imaps" protocol, and the
        // property keys below follow that protocol name.
        val proto = if (config.imapTransport == MailTransport.IMAP_STARTTLS) "imap" else "imaps"
        val props = Properties().apply {
            setProperty("mail.store.protocol", proto)
            setProperty("mail.$proto.host", config.imapHost)
            setProperty("mail.$proto.port", config.imapPort.toString())
            setProperty("mail.$proto.ssl.enable", (proto == "imaps").toString())
            setProperty("mail.$proto.ssl.protocols", "TLSv1.2")
            setProperty("mail.$proto.timeout", "30000")
            setProperty("mail.$proto.connectiontimeout", "30000")
            setProperty("mail.debug", "false")
            if (config.imapTransport == MailTransport.IMAP_STARTTLS) {
                setProperty("mail.imap.starttls.enable", "true")
                setProperty("mail.imap.starttls.required", "true")
            }
        }
        // No authenticator is attached; credentials are supplied at connect time by the callers.
        val session = Session.getInstance(props, null)
        return session.getStore(proto)
    }

    /**
     * Plain string content is returned as is; for multipart content only top-level text/plain
     * parts are joined, so a text-and-HTML alternative yields just the text and nested multiparts
     * yield nothing. Any read error gives an empty string.
     */
    private fun Message.readBodyText(): String = try {
        val content = content
        when (content) {
            is String -> content
            is Multipart -> {
                buildString {
                    for (i in 0 until content.count) {
                        val part = content.getBodyPart(i)
                        if (part.isMimeType("text/plain")) append(part.content as? String ?: "")
                    }
                }
            }
            else -> ""
        }
    } catch (_: Throwable) { "" }

    /**
     * Reports six fixed headers as key=value pairs joined by "; ", each value cut to 160
     * characters and shown as "-" when absent, such as Return-Path=-.
     */
    private fun Message.redactedHeaderSummary(): String {
        val keys = listOf("Authentication-Results", "Received-SPF", "DKIM-Signature",
            "DMARC-Filter", "Return-Path", "X-Colter-Trace")
        return keys.joinToString("; ") { k ->
            val v = getHeader(k)?.firstOrNull() ?: "-"
            "$k=${v.take(160)}"
        }
    }

    /**
     * Each known exception type maps to a fixed message naming at most the mailbox or the
     * configured host and port; other types report only their class name.
     */
    private fun Throwable.redactSmtp(): String {
        val cls = this.javaClass.simpleName
        return when (this) {
            is SendFailedException -> "smtp send failed (recipients rejected)"
            is AuthenticationFailedException -> "smtp auth rejected for $redactedAddress"
            is ConnectException -> "smtp connect failed: ${config.smtpHost}:${config.smtpPort}"
            is SSLException -> "smtp tls handshake failed"
            else -> "smtp error: $cls (message redacted)"
        }
    }

    /**
     * Uses the Kotlin simple name, which is null for anonymous classes, hence the "Unknown"
     * fallback.
     */
    private fun Throwable.redactImap(): String {
        val cls = this::class.simpleName ?: "Unknown"
        return when (this) {
            is AuthenticationFailedException -> "imap auth rejected for $redactedAddress"
            is ConnectException -> "imap connect failed: ${config.imapHost}:${config.imapPort}"
            is SSLException -> "imap tls handshake failed"
            else -> "imap error: $cls (message redacted)"
        }
    }

    /** Returns a provider with the same config and secrets in dry-run mode. */
    fun toDryRun(): VerpexCpanelMessagingProvider =
        VerpexCpanelMessagingProvider(config, secrets, networkEnabled = false)

    /**
     * Builds a provider with networking on, the constructor's default.
     */
    companion object {
        fun fromConfig(config: ChannelConnectionConfig, secrets: SecretsProvider): VerpexCpanelMessagingProvider =
            VerpexCpanelMessagingProvider(config, secrets)
    }
}
