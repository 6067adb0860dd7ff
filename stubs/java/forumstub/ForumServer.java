package forumstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the forum server (a forum's server-side plug-in, which can't be had here): a small
 * XML-RPC over HTTP server on 127.0.0.1 that keeps a forum in memory, loaded from a data file of
 * [forum], [user], [board], [topic], [reply] and [conversation] records of "key = value" lines
 * (see sample-forum.ini). It answers every call the app's ForumRepository makes, at
 * url() + "/xmlrpc", with two session cookies after a login. User names travel as base64.
 * Other addresses under url() are files from the data file's folder, such as the users' icons.
 */
public class ForumServer
{
	/** One record of the data file; comma lists read through set() can be changed in place. */
	public static class Rec extends LinkedHashMap<String, String>
	{
		final Map<String, Set<String>> sets =new HashMap<>();

		public String s(String key)
		{
			return getOrDefault(key, "");
		}

		boolean b(String key)
		{
			return "true".equals(get(key));
		}

		int i(String key)
		{
			return containsKey(key) ? Integer.parseInt(get(key)) : 0;
		}

		public Set<String> set(String key)
		{
			return sets.computeIfAbsent(key, k -> new LinkedHashSet<>(s(k).isEmpty() ? List.of() : Arrays.asList(s(k).split("\\s*,\\s*"))));
		}
	}

	final long started =System.currentTimeMillis();
	final Rec forum =new Rec();
	public final List<Rec> users =new ArrayList<>(), boards =new ArrayList<>(), topics =new ArrayList<>(), replies =new ArrayList<>(), conversations =new ArrayList<>();
	final Map<String, String[]> sessions =new HashMap<>();
	final ThreadLocal<HttpExchange> exchange =new ThreadLocal<>();
	final XmlRpcStreamServer rpc =new XmlRpcStreamServer() {};
	HttpServer http;
	Path folder;

	public static ForumServer start(Path dataFile) throws IOException
	{
		ForumServer server =new ForumServer();
		server.load(dataFile);
		server.folder =dataFile.toAbsolutePath().getParent();
		server.rpc.setHandlerMapping(name -> request -> server.handle(request));
		server.http =HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.http.createContext("/forum/xmlrpc", server::serve);
		server.http.createContext("/forum/", server::file);
		server.http.start();
		return server;
	}

	/** The forum's address, for the app's forum URL setting. */
	public String url()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/forum";
	}

	public void stop()
	{
		http.stop(0);
	}

	void load(Path dataFile) throws IOException
	{
		Map<String, List<Rec>> kinds =Map.of("user", users, "board", boards, "topic", topics, "reply", replies, "conversation", conversations);
		Rec rec =forum;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8))
		{
			line =line.trim();
			if (line.startsWith("["))
			{
				String kind =line.substring(1, line.length() - 1);
				rec =kind.equals("forum") ? forum : new Rec();
				if (rec !=forum)
				{
					kinds.get(kind).add(rec);
				}
			}
			else if (!line.isEmpty() && !line.startsWith("#"))
			{
				String[] pair =line.split("=", 2);
				rec.put(pair[0].trim(), pair[1].trim());
			}
		}
	}

	synchronized void serve(HttpExchange ex) throws IOException
	{
		ByteArrayOutputStream out =new ByteArrayOutputStream();
		exchange.set(ex);
		try
		{
			XmlRpcHttpRequestConfigImpl config =new XmlRpcHttpRequestConfigImpl();
			config.setEncoding("UTF-8");
			rpc.execute(config, new ServerStreamConnection()
			{
				public InputStream newInputStream()
				{
					return ex.getRequestBody();
				}

				public OutputStream newOutputStream()
				{
					return out;
				}

				public void close()
				{
				}
			});
		}
		catch (XmlRpcException e)
		{
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, out.size());
		ex.getResponseBody().write(out.toByteArray());
		ex.close();
	}

	/** Answers GET url() + "/" + path with that file from the data file's folder, or 404. */
	void file(HttpExchange ex) throws IOException
	{
		Path file =folder.resolve(ex.getRequestURI().getPath().substring("/forum/".length()));
		if (!Files.isRegularFile(file))
		{
			ex.sendResponseHeaders(404, -1);
		}
		else
		{
			ex.getResponseHeaders().set("Content-Type", Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(file.toString()), "application/octet-stream"));
			ex.sendResponseHeaders(200, Files.size(file));
			ex.getResponseBody().write(Files.readAllBytes(file));
		}
		ex.close();
	}

	/** The signed-in user's id, from the two session cookies, or null. */
	String sessionUser()
	{
		Map<String, String> cookies =new HashMap<>();
		for (String pair : exchange.get().getRequestHeaders().getOrDefault("Cookie", List.of()).stream().flatMap(c -> Arrays.stream(c.split(";"))).collect(Collectors.toList()))
		{
			String[] kv =pair.trim().split("=", 2);
			cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String[] session =sessions.get(cookies.get("PHPSESSID"));
		return session !=null && session[0].equals(cookies.get("cc_session")) ? session[1] : null;
	}

	Object handle(XmlRpcRequest request) throws XmlRpcException
	{
		Object[] p =new Object[request.getParameterCount()];
		for (int i =0; i < p.length; i++)
		{
			p[i] =request.getParameter(i) instanceof byte[] ? new String((byte[]) request.getParameter(i), StandardCharsets.UTF_8) : request.getParameter(i);
		}
		String me =sessionUser();
		boolean closed ="false".equals(forum.get("guest_okay")) && me ==null;
		switch (request.getMethodName())
		{
			case "get_config":
				Map<String, Object> config =new HashMap<>();
				if (!closed)
				{
					forum.forEach((k, v) -> config.put(k, Boolean.parseBoolean(v)));
				}
				return config;
			case "login":
				Rec user =user((String) p[0]);
				if (((String) p[0]).isEmpty() || ((String) p[1]).isEmpty())
				{
					return result("Please enter your user name and password.");
				}
				if (user ==null || !user.s("password").equals(p[1]))
				{
					return result("Incorrect user name or password.");
				}
				String php =UUID.randomUUID().toString(), cc =UUID.randomUUID().toString();
				sessions.put(php, new String[]{cc, user.s("id")});
				exchange.get().getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + php + "; path=/");
				exchange.get().getResponseHeaders().add("Set-Cookie", "cc_session=" + cc + "; path=/");
				Map<String, Object> ok =result(null);
				ok.put("user_id", user.s("id"));
				return ok;
			case "get_session":
				Map<String, Object> session =new HashMap<>();
				session.put("signed_in", me !=null);
				if (me !=null)
				{
					session.put("user_id", me);
					session.put("username", bytes(byId(users, me).s("name")));
				}
				return session;
			case "get_members":
				return users.stream().map(this::member).toArray();
			case "get_forum":
				refuse(closed, "This forum is for members only. Please sign in.");
				return boards.stream().filter(b -> !b.containsKey("url")).map(b -> board(b, me)).toArray();
			case "get_link_boards":
				return boards.stream().filter(b -> b.containsKey("url")).map(b -> board(b, me)).toArray();
			case "get_topics":
				Rec board =byId(boards, (String) p[0]);
				refuse(closed || board ==null || board.b("members_only") && me ==null, "Please sign in to open this board.");
				String mode =(String) p[3];
				return page(topics(t -> t.s("board").equals(p[0]) && (mode.equals("TOP") ? t.b("sticky") && !t.b("announcement") : mode.equals("ANN") ? t.b("announcement") : !t.b("sticky") && !t.b("announcement")), me), p[1], p[2], me);
			case "get_subscribed_topics":
				refuse(me ==null, "Please sign in.");
				return page(topics(t -> t.set("subscribers").contains(me), me), p[0], p[1], me);
			case "get_subscribed_forums":
				refuse(me ==null, "Please sign in.");
				return byId(users, me).set("subscribed_boards").stream().map(id -> byId(boards, id)).filter(Objects::nonNull).map(b -> board(b, me)).toArray();
			case "get_participated_topics":
				String who =named((String) p[2], me);
				refuse(who ==null, "Please sign in.");
				return page(topics(t -> t.s("author").equals(who) || repliedBy(t, who), me), p[0], p[1], me);
			case "get_unread_topics":
				refuse(me ==null, "Please sign in.");
				return page(topics(t -> !t.set("read_by").contains(me), me), p[0], p[1], me);
			case "get_latest_topics":
				return page(topics(t -> true, me), p[0], p[1], me);
			case "get_user_topics":
			case "get_user_replies":
				String author =named((String) p[0], me);
				if (author ==null)
				{
					return result(((String) p[0]).isEmpty() ? "Please sign in." : "There is no user " + p[0] + ".");
				}
				boolean started =request.getMethodName().equals("get_user_topics");
				Map<String, Object> found =result(null);
				found.put("topics", page(topics(t -> started ? t.s("author").equals(author) : repliedBy(t, author), me), 0, 50, me));
				return found;
			case "search_topics":
				refuse(me ==null && !forum.b("guest_search"), "Please sign in to search.");
				String query =((String) p[0]).toLowerCase();
				return page(topics(t -> (t.s("title") + "\n" + t.s("text")).toLowerCase().contains(query), me), p[1], p[2], me);
			case "subscribe_topic":
			case "unsubscribe_topic":
				Rec topic =byId(topics, (String) p[0]);
				if (me ==null || topic ==null)
				{
					return result(me ==null ? "Please sign in." : "There is no such topic.");
				}
				if (request.getMethodName().equals("subscribe_topic"))
				{
					topic.set("subscribers").add(me);
				}
				else
				{
					topic.set("subscribers").remove(me);
				}
				return result(null);
			case "new_topic":
				String refusal =me ==null ? "Please sign in." : byId(boards, (String) p[0]) ==null ? "There is no such board." : blank(p[1], "subject", p[2], "message");
				if (refusal !=null)
				{
					return result(refusal);
				}
				Rec created =record(topics, "board", p[0], "title", p[1], "text", p[2], "author", me);
				Map<String, Object> posted =result(null);
				posted.put("topic_id", created.s("id"));
				return posted;
			case "new_conversation":
				Rec to =user((String) p[0]);
				String problem =me ==null ? "Please sign in." : ((String) p[0]).isEmpty() ? "Please enter a recipient." : to ==null ? "There is no user " + p[0] + "." : blank(p[1], "subject", p[2], "message");
				if (problem !=null)
				{
					return result(problem);
				}
				record(conversations, "title", p[1], "text", p[2], "author", me, "with", to.s("id"));
				return result(null);
			case "get_conversations":
				if (me ==null)
				{
					return result("Please sign in to read your conversations.");
				}
				List<Rec> mine =conversations.stream().filter(c -> c.s("author").equals(me) || c.set("with").contains(me)).sorted(Comparator.comparing(this::time).reversed()).collect(Collectors.toList());
				Map<String, Object> box =result(null);
				box.put("list", mine.stream().skip((long) (int) p[0] * (int) p[1]).limit((int) p[1]).map(this::conversation).toArray());
				return box;
			default:
				throw new XmlRpcException(1, "Unknown method " + request.getMethodName());
		}
	}

	static void refuse(boolean refused, String message) throws XmlRpcException
	{
		if (refused)
		{
			throw new XmlRpcException(2, message);
		}
	}

	static String blank(Object subject, String subjectName, Object text, String textName)
	{
		String empty =((String) subject).trim().isEmpty() ? subjectName : ((String) text).trim().isEmpty() ? textName : null;
		return empty ==null ? null : "Please enter a " + empty + ".";
	}

	static Map<String, Object> result(String refusal)
	{
		Map<String, Object> map =new HashMap<>();
		map.put("result", refusal ==null);
		map.put("result_text", refusal ==null ? "" : refusal);
		return map;
	}

	static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static Rec byId(List<Rec> records, String id)
	{
		return records.stream().filter(r -> r.s("id").equals(id)).findFirst().orElse(null);
	}

	Rec user(String name)
	{
		return users.stream().filter(u -> u.s("name").equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/** The id of the user of that name, or the signed-in user when no name is given. */
	String named(String name, String me)
	{
		Rec user =name.isEmpty() ? null : user(name);
		return name.isEmpty() ? me : user ==null ? null : user.s("id");
	}

	Rec record(List<Rec> records, Object... pairs)
	{
		Rec rec =new Rec();
		rec.put("id", String.valueOf(records.stream().mapToInt(r -> r.i("id")).max().orElse(0) + 1));
		for (int i =0; i < pairs.length; i +=2)
		{
			rec.put((String) pairs[i], (String) pairs[i + 1]);
		}
		rec.put("time", "0");
		records.add(rec);
		return rec;
	}

	/** "time" is minutes before the server started, or "yyyy-MM-dd HH:mm". */
	Date time(Rec rec)
	{
		String time =rec.s("time");
		try
		{
			return time.matches("\\d+") ? new Date(started - Long.parseLong(time) * 60000) : new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Bad time " + time, e);
		}
	}

	List<Rec> repliesTo(Rec topic)
	{
		return replies.stream().filter(r -> r.s("topic").equals(topic.s("id"))).collect(Collectors.toList());
	}

	boolean repliedBy(Rec topic, String user)
	{
		return repliesTo(topic).stream().anyMatch(r -> r.s("author").equals(user));
	}

	Date lastPost(Rec topic)
	{
		return repliesTo(topic).stream().map(this::time).max(Date::compareTo).orElse(time(topic));
	}

	/** Topics that the user may see and the filter takes, latest activity first. */
	List<Rec> topics(Predicate<Rec> filter, String me)
	{
		return topics.stream().filter(t -> me !=null || !byId(boards, t.s("board")).b("members_only")).filter(filter).sorted(Comparator.comparing(this::lastPost).reversed()).collect(Collectors.toList());
	}

	Object[] page(List<Rec> list, Object page, Object size, String me)
	{
		return list.stream().skip((long) (int) page * (int) size).limit((int) size).map(t -> topic(t, me)).toArray();
	}

	/** An icon given without an address lies under this forum's. */
	String icon(Rec user)
	{
		String icon =user.s("icon");
		return icon.isEmpty() || icon.startsWith("http") ? icon : url() + "/" + icon;
	}

	Map<String, Object> member(Rec user)
	{
		Map<String, Object> map =new HashMap<>();
		map.put("user_id", user.s("id"));
		map.put("username", bytes(user.s("name")));
		map.put("icon_url", icon(user));
		return map;
	}

	Map<String, Object> board(Rec board, String me)
	{
		Map<String, Object> map =new HashMap<>();
		map.put("forum_id", board.s("id"));
		map.put("parent_id", board.containsKey("parent") ? board.s("parent") : "-1");
		map.put("forum_name", board.s("name"));
		map.put("description", board.s("description"));
		map.put("url", board.s("url"));
		map.put("is_category", board.b("category"));
		map.put("accessible", me !=null || !board.b("members_only"));
		map.put("new_post", me !=null && topics.stream().anyMatch(t -> t.s("board").equals(board.s("id")) && !t.set("read_by").contains(me)));
		return map;
	}

	Map<String, Object> topic(Rec topic, String me)
	{
		Rec author =byId(users, topic.s("author"));
		Map<String, Object> map =new HashMap<>();
		map.put("topic_id", topic.s("id"));
		map.put("forum_id", topic.s("board"));
		map.put("forum_name", byId(boards, topic.s("board")).s("name"));
		map.put("topic_title", topic.s("title"));
		map.put("short_content", topic.s("text").length() > 80 ? topic.s("text").substring(0, 80) : topic.s("text"));
		map.put("topic_author_name", bytes(author ==null ? topic.s("author") : author.s("name")));
		map.put("icon_url", author ==null ? "" : icon(author));
		map.put("post_time", time(topic));
		map.put("last_reply_time", lastPost(topic));
		map.put("reply_number", repliesTo(topic).size());
		map.put("view_number", topic.i("views"));
		map.put("like_count", topic.i("likes"));
		for (String flag : new String[]{"sticky", "announcement", "closed", "deleted"})
		{
			map.put("is_" + flag, topic.b(flag));
		}
		map.put("is_subscribed", me !=null && topic.set("subscribers").contains(me));
		map.put("new_post", me !=null && !topic.set("read_by").contains(me));
		return map;
	}

	Map<String, Object> conversation(Rec conversation)
	{
		Map<String, Object> participants =new HashMap<>();
		for (Rec user : users)
		{
			if (conversation.set("with").contains(user.s("id")) || conversation.s("author").equals(user.s("id")))
			{
				participants.put(user.s("id"), member(user));
			}
		}
		Map<String, Object> map =new HashMap<>();
		map.put("conv_id", conversation.s("id"));
		map.put("conv_title", conversation.s("title"));
		map.put("conv_author", conversation.s("author"));
		map.put("last_conv_time", time(conversation));
		map.put("participants", participants);
		return map;
	}
}
