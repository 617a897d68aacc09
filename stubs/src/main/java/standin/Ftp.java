/*
 * Stand-in: the module maker's FTP server (ftp.devicevendor.example) with the account of the module's
 * configuration updates: MockFtpServer on port 21. Its files are the folder -Dftp.dir (default <user.home>/ftp,
 * so device/ftp under ./run), read again at each connection: put n<imei>.ccf there for COTAC; an upload
 * (ROTAC's <imei>.ccf) is written there and printed as FTP <name> <bytes>.
 * The greeting is one reply of five lines (220- four times, then 220 and a space).
 */
package standin;

import java.io.File;
import java.nio.file.Files;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.util.IoUtil;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.StorCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class Ftp {
	public static final String USER = "ota_config@devicevendor.example", PASSWORD = "FTP_PASSWORD_PLACEHOLDER";

	static void start() {
		final File dir = new File(System.getProperty("ftp.dir", System.getProperty("user.home") + "/ftp"));
		dir.mkdirs();
		final FakeFtpServer server = new FakeFtpServer();
		server.setServerControlPort(21);
		server.addUserAccount(new UserAccount(USER, PASSWORD, "/"));
		server.setFileSystem(files(dir));
		server.setCommandHandler(CommandNames.CONNECT, (command, session) -> {
			server.setFileSystem(files(dir));
			session.sendReply(220, "FTP server ready.\r\n220-Module configurations: upload <imei>.ccf, download n<imei>.ccf.\r\n"
					+ "220-Passive mode only.\r\n220-This is a private system, no anonymous login.\r\nYou will be disconnected after 15 minutes of inactivity.");
		});
		// TYPE A or I: MockFtpServer's own handler compares the type by reference and so never sets ASCII
		server.setCommandHandler(CommandNames.TYPE, (command, session) -> {
			session.setAttribute("asciiType", Boolean.valueOf(command.getRequiredParameter(0).equals("A")));
			session.sendReply(200, "TYPE set to " + command.getRequiredParameter(0) + ".");
		});
		server.setCommandHandler(CommandNames.STOR, new StorCommandHandler() {
			protected void handle(Command command, Session session) {
				super.handle(command, session);
				String name = command.getRequiredParameter(0);
				FileEntry file = (FileEntry) getFileSystem().getEntry(getRealPath(session, name));
				try {
					byte[] data = IoUtil.readBytes(file.createInputStream());
					Files.write(new File(dir, new File(name).getName()).toPath(), data);
					Console.print("FTP " + name + " " + data.length);
				} catch (Exception e) {
					Console.print("ftp: " + e);
				}
			}
		});
		server.start();
	}

	// the server's file system: the files of the folder
	private static UnixFakeFileSystem files(File dir) {
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/"));
		File[] list = dir.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].isFile()) {
				FileEntry file = new FileEntry("/" + list[i].getName());
				try {
					file.setContents(Files.readAllBytes(list[i].toPath()));
				} catch (Exception e) {
					Console.print("ftp: " + e);
				}
				files.add(file);
			}
		}
		return files;
	}
}
