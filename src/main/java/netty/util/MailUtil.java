/*
 * A TimerTask that sends one HTML alarm mail over authenticated SMTP. Host, port, account,
 * password and recipients all come from Constant. Each run builds a new Session and message. The
 * body is fixed at construction, so a task that runs repeatedly sends the same text each time.
 */
package netty.util;

import java.util.Properties;
import java.util.TimerTask;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import netty.config.Constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 告警邮件: 以HTML邮件发给 user.txt 中 alarm_mail 的所有地址
 */
public class MailUtil extends TimerTask {
	private static Logger log = LoggerFactory.getLogger(MailUtil.class);

	private String content;

	public MailUtil(String content) {
		this.content = content;
	}

	/**
	 * 发送失败只记录日志, 抛出异常会终止每日的Timer
	 */
	@Override
	public void run() {
		Properties props = new Properties();
		props.put("mail.smtp.host", Constant.MAIL_HOST);
		props.put("mail.smtp.port", Constant.MAIL_PORT);
		// With auth on, the transport logs in with the account the Authenticator below returns.
		props.put("mail.smtp.auth", "true");
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(Constant.MAIL_USERNAME, Constant.MAIL_PASSWD);
			}
		});
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(Constant.MAIL_USERNAME));
			// InternetAddress.parse splits a comma-separated list, so each address in EMAILS
			// becomes a TO recipient; a malformed one throws AddressException, which the catch
			// below logs.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(Constant.EMAILS));
			// The non-ASCII subject is encoded as UTF-8 in the header.
			message.setSubject("客户端告警", "UTF-8");
			// Naming the charset in the content type lets mail clients decode non-ASCII HTML.
			message.setContent(content, "text/html;charset=UTF-8");
			// Transport.send opens the connection, sends and closes it by itself.
			Transport.send(message);
			log.info("告警邮件已发送: " + content);
		} catch (Exception e) {
			log.error("告警邮件发送失败", e);
		}
	}
}
