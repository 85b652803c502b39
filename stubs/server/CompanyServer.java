/*
 * Stand-in for the company server (it can't be had here): a small working server on 127.0.0.1
 * that answers the four commands the app sends, from data.txt beside it. Uploads are kept in the
 * folder it is given, one record-N.properties a record and the photo as record-N.jpg.
 * Run: java -cp target/classes server.CompanyServer [port] [data file] [uploads folder]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor reads the '|'-separated data file once, keeping the ver value and the user and
 * task rows. start then serves every path through handle, which always answers 200 with UTF-8 text
 * and turns any exception into an error message; stop needs start first. The cmd parameter picks
 * the reply: 1 matches p1 and p2 against a user's columns 1 and 2 and returns a fresh session id,
 * 3 returns the current time, and 4 lists the tasks as JSON. In that list, fqdid is the id of the
 * last fun=3 record for that user and task, or 0 if there is none. For cmd 2, upload is
 * synchronized, so concurrent uploads never share an id; the id is one more than the number of
 * record files counted from record-1 up to the first missing one. A POST upload must carry a
 * multipart part named file, which is saved as the record's photo.
 */
public class CompanyServer {
	public static final int PORT = 18931;

	private final List<String[]> users = new ArrayList<String[]>();
	private final List<String[]> tasks = new ArrayList<String[]>();
	private final File uploads;
	private String ver = "";
	private HttpServer http;

	public CompanyServer(File data, File uploads) throws IOException {
		this.uploads = uploads;
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("ver")) ver = f[1];
			if (f[0].equals("user")) users.add(f);
			if (f[0].equals("task")) tasks.add(f);
		}
		uploads.mkdirs();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data.txt");
		File uploads = new File(args.length > 2 ? args[2] : "target/uploads");
		new CompanyServer(data, uploads).start(port);
		System.out.println("company server on http://127.0.0.1:" + port + "/, uploads in " + uploads.getAbsolutePath());
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			reply = answer(ex);
		} catch (Exception e) {
			reply = "服务器错误:" + e.getMessage();
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String cmd = q.getOrDefault("cmd", "");
		if (cmd.equals("1")) return login(q);
		if (cmd.equals("3")) return "OK" + now();
		if (cmd.equals("4")) return tasks(q.getOrDefault("p1", ""));
		if (cmd.equals("2")) return upload(q, ex);
		return "命令错误";
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private String[] user(String usernum) {
		for (String[] u : users) if (u[3].equals(usernum)) return u;
		return null;
	}

	// OK<usernum>,<dwmode>,<sid>,<msgcount>,<username>,<ver>; the server keeps no messages.
	private String login(Map<String, String> q) {
		for (String[] u : users) {
			if (u[1].equals(q.get("p1")) && u[2].equals(q.get("p2"))) {
				String sid = UUID.randomUUID().toString().replace("-", "");
				return "OK" + u[3] + "," + u[4] + "," + sid + ",0," + u[5] + "," + ver;
			}
		}
		return "员工手机号或密码错误";
	}

	private String tasks(String usernum) throws IOException {
		StringBuilder json = new StringBuilder("[");
		List<Properties> records = records();
		for (String[] t : tasks) {
			String qdid = "0";
			for (Properties r : records)
				if (r.getProperty("fun").equals("3") && r.getProperty("usernum").equals(usernum) && r.getProperty("qdid").equals(t[1]))
					qdid = r.getProperty("id");
			if (json.length() > 1) json.append(',');
			json.append("{\"fid\":").append(quote(t[1])).append(",\"fmemo\":").append(quote(t[2]))
					.append(",\"fbtime\":").append(quote(t[3])).append(",\"fetime\":").append(quote(t[4]))
					.append(",\"faddr\":").append(quote(t[5])).append(",\"fqdid\":").append(quote(qdid)).append('}');
		}
		return "OK" + json.append(']');
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private List<Properties> records() throws IOException {
		List<Properties> list = new ArrayList<Properties>();
		for (int id = 1; new File(uploads, "record-" + id + ".properties").exists(); id++) {
			Properties r = new Properties();
			try (Reader in = new InputStreamReader(new FileInputStream(new File(uploads, "record-" + id + ".properties")), StandardCharsets.UTF_8)) {
				r.load(in);
			}
			list.add(r);
		}
		return list;
	}

	private synchronized String upload(Map<String, String> q, HttpExchange ex) throws IOException {
		String usernum = q.getOrDefault("p1", "");
		if (user(usernum) == null) return "员工编号不存在";
		String id = String.valueOf(records().size() + 1);
		Properties r = new Properties();
		r.setProperty("id", id);
		r.setProperty("time", now());
		r.setProperty("fun", q.getOrDefault("fun", ""));
		r.setProperty("usernum", usernum);
		String[] names = { "x", "y", "log", "address", "accuracy", "loctype", "qdid" };
		for (int i = 0; i < names.length; i++) r.setProperty(names[i], q.getOrDefault("p" + (i + 2), ""));
		if (ex.getRequestMethod().equals("POST")) {
			byte[] photo = filePart(ex);
			if (photo == null) return "没有收到照片";
			Files.write(new File(uploads, "record-" + id + ".jpg").toPath(), photo);
			r.setProperty("photo", "record-" + id + ".jpg");
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(uploads, "record-" + id + ".properties")), StandardCharsets.UTF_8)) {
			r.store(out, null);
		}
		String[] done = { "位置上传成功", "图片上传成功", "日志上传成功", "签到成功" };
		String fun = r.getProperty("fun");
		return "OK" + (fun.matches("[0-3]") ? done[Integer.parseInt(fun)] : "数据上传成功");
	}

	// The bytes of the multipart part named "file", or null.
	private static byte[] filePart(HttpExchange ex) throws IOException {
		Matcher m = Pattern.compile("boundary=(\\S+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
		if (!m.find()) return null;
		byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(buf);
		}
		byte[] body = buf.toByteArray();
		for (int at = indexOf(body, delim, 0); at >= 0; ) {
			int next = indexOf(body, delim, at + delim.length);
			if (next < 0) break;
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			String headers = new String(body, at, Math.max(0, head - at), StandardCharsets.UTF_8);
			if (head >= 0 && head < next && headers.contains("name=\"file\""))
				return Arrays.copyOfRange(body, head + 4, next - 2);
			at = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}
}
