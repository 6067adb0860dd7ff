/*
 * Talks XML-RPC to the forum server and keeps what it learns per module id. Every request goes
 * through call, which builds a fresh client for the current forum URL setting plus "/xmlrpc". That
 * client uses a CookieTransport that sends the two session cookies once both are known and keeps
 * any new values the server sets. Apache XML-RPC decodes the answers into maps, Object arrays,
 * byte arrays and dates, and the private helpers at the end turn those into ForumBoard,
 * TopicRecord, Conversation and TaskResult objects. The load methods store their results on the
 * ForumModule that getForumModule creates on first use, and the clear and reset methods empty
 * those fields again.
 */
package app.core.service;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicRecord;

/**
 * The forum client: XML-RPC over HTTP to the forum URL setting plus "/xmlrpc", with the two session
 * cookies sent on every call once a login (or a restart, through setSessionCookies) has set them.
 * Text that the user types, and user names, travel as base64.
 */
public class ForumRepository
{
	/**
	 * Cookie names that CookieTransport both sends and looks for in Set-Cookie headers.
	 */
	public static final String PHP_COOKIE ="PHPSESSID";
	public static final String CC_COOKIE ="cc_session";

	/** The outcome of a call that the server may refuse with a message. */
	public static class TaskResult<T>
	{
		/**
		 * Set by fill from the answer's "result" member, and true only when that member is
		 * Boolean.TRUE.
		 */
		public boolean success;
		public T data;
		/**
		 * Never null once filled, because text gives "" when result_text is absent.
		 */
		public String errorMessage;
	}

	/**
	 * Carries only success and errorMessage, because toggle always passes null as its data.
	 */
	public static class ToggleResult extends TaskResult<Void>
	{
	}

	public final ApplicationContext app;
	/**
	 * Only getForumModule reads or writes this map, and it does so under the repository's lock.
	 */
	public final Map<Long, ForumModule> modules =new HashMap<Long, ForumModule>();
	/**
	 * Written by setSessionCookies and by CookieTransport on whichever thread runs call, so
	 * volatile lets the next call see the latest value.
	 */
	public volatile String phpSessionId;
	public volatile String ccSessionId;

	public ForumRepository(ApplicationContext app)
	{
		this.app =app;
	}

	/**
	 * Creates a module on first request and stores it, so later calls share one object per id. Its
	 * url is copied from the setting at that moment only, while call reads the setting afresh on
	 * every request.
	 */
	public synchronized ForumModule getForumModule(long moduleId)
	{
		ForumModule module =modules.get(moduleId);
		if (module ==null)
		{
			module =new ForumModule(moduleId);
			module.url =app.settings.getForumUrl();
			modules.put(moduleId, module);
		}
		return module;
	}

	/**
	 * A linear search that gives null when the boards are not loaded yet or no board has that id;
	 * board ids are never null because text turns a missing id into "".
	 */
	public ForumBoard getForumBoard(long moduleId, String forumId)
	{
		List<ForumBoard> boards =getForumModule(moduleId).boards;
		if (boards !=null)
		{
			for (ForumBoard board : boards)
			{
				if (board.id.equals(forumId))
				{
					return board;
				}
			}
		}
		return null;
	}

	/**
	 * After this, isRestricted, isSearchable and the other config checks answer false until
	 * loadModule runs again.
	 */
	public void clearModuleCache(long moduleId)
	{
		getForumModule(moduleId).forumInfo =null;
	}

	public void clearBoardCache(long moduleId)
	{
		ForumModule module =getForumModule(moduleId);
		module.boards =null;
		module.subscribedForums =null;
	}

	/** Fetches the forum's config, and its boards when the forum shows them; a forum closed to guests sends none. */
	public void loadModule(long moduleId) throws XmlRpcException
	{
		ForumModule module =getForumModule(moduleId);
		// A struct answer arrives from Apache XML-RPC as a HashMap, so this cast holds for a
		// struct and throws for anything else.
		HashMap<String, Object> config =(HashMap<String, Object>) call("get_config");
		// An empty config counts as none: forumInfo becomes null and the boards are not fetched.
		module.forumInfo =config.isEmpty() ? null : config;
		if (module.forumInfo !=null)
		{
			loadBoards(moduleId);
		}
	}

	public boolean hasSession()
	{
		// Both cookies are needed; with only one known, CookieTransport sends no Cookie header at
		// all.
		return phpSessionId !=null && ccSessionId !=null;
	}

	public TaskResult<Object> login(String userName, String password) throws XmlRpcException
	{
		// A null name or password goes out as an empty byte array, and the answer carries no data
		// beyond success and message.
		return result(call("login", bytes(userName), bytes(password)), null);
	}

	public void loadBoards(long moduleId) throws XmlRpcException
	{
		getForumModule(moduleId).boards =boards(call("get_forum"));
	}

	/** Adds the boards that link elsewhere (boards with a url) to the module's boards. */
	public void loadLinkedBoards(long moduleId) throws XmlRpcException
	{
		ForumModule module =getForumModule(moduleId);
		// The module's list is extended in place, so calling this twice without loadBoards in
		// between adds the linked boards twice.
		List<ForumBoard> links =boards(call("get_link_boards"));
		if (module.boards ==null)
		{
			module.boards =links;
		}
		else
		{
			module.boards.addAll(links);
		}
	}

	public void setSessionCookies(String phpSessionId, String ccSessionId)
	{
		this.phpSessionId =phpSessionId;
		this.ccSessionId =ccSessionId;
	}

	public void loadSessionInfo(long moduleId) throws XmlRpcException
	{
		// ForumModule.isSignedIn and MainActivity.showTopics read this map, and both treat a null
		// map as signed out.
		getForumModule(moduleId).sessionInfo =(HashMap<String, Object>) call("get_session");
	}

	public void loadMemberList(long moduleId) throws XmlRpcException
	{
		getForumModule(moduleId).memberList =(Object[]) call("get_members");
	}

	/** mode "" gives the board's ordinary topics, "TOP" its stickies, "ANN" its announcements. */
	public List<TopicRecord> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException
	{
		// forumId goes as a string, and page and pageSize go as XML-RPC ints.
		return topics(call("get_topics", forumId, page, pageSize, mode));
	}

	public List<TopicRecord> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException
	{
		return topics(call("get_subscribed_topics", page, pageSize));
	}

	/** Fetches the subscribed forums once; resetSubscriptions makes the next call fetch them again. */
	public void syncSubscribedForums(long moduleId) throws XmlRpcException
	{
		ForumModule module =getForumModule(moduleId);
		// An empty answer still leaves a non-null list, so only resetSubscriptions or
		// clearBoardCache can trigger another fetch.
		if (module.subscribedForums ==null)
		{
			module.subscribedForums =boards(call("get_subscribed_forums"));
		}
	}

	public List<ForumBoard> getSubscribedForums(long moduleId)
	{
		return getForumModule(moduleId).subscribedForums;
	}

	public void resetSubscriptions(long moduleId)
	{
		getForumModule(moduleId).subscribedForums =null;
	}

	public List<TopicRecord> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException
	{
		// The user name goes as bytes and the id as a string; a null id becomes "".
		return topics(call("get_participated_topics", page, pageSize, bytes(userName), text(userId)));
	}

	public List<TopicRecord> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException
	{
		return topics(call("get_unread_topics", page, pageSize));
	}

	public List<TopicRecord> getLatestTopics(long moduleId, int page, int pageSize) throws XmlRpcException
	{
		return topics(call("get_latest_topics", page, pageSize));
	}

	public TaskResult<List<TopicRecord>> getTopicsStartedBy(long moduleId, String userName, String userId) throws XmlRpcException
	{
		// The answer is a result struct whose "topics" member holds the list; when that member is
		// missing, list gives an empty array and the result holds an empty list.
		Map<String, Object> answer =(Map<String, Object>) call("get_user_topics", bytes(userName), text(userId));
		return result(answer, topics(answer.get("topics")));
	}

	public TaskResult<List<TopicRecord>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws XmlRpcException
	{
		Map<String, Object> answer =(Map<String, Object>) call("get_user_replies", bytes(userName), text(userId));
		return result(answer, topics(answer.get("topics")));
	}

	public List<TopicRecord> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException
	{
		// Unlike the other list calls, the query comes before page and pageSize.
		return topics(call("search_topics", bytes(query), page, pageSize));
	}

	public ToggleResult subscribeTopic(long moduleId, String topicId) throws XmlRpcException
	{
		return toggle(call("subscribe_topic", topicId));
	}

	public ToggleResult unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException
	{
		return toggle(call("unsubscribe_topic", topicId));
	}

	public TaskResult<Object> newTopic(long moduleId, String forumId, String subject, String body) throws XmlRpcException
	{
		return result(call("new_topic", forumId, bytes(subject), bytes(body)), null);
	}

	public TaskResult<Object> newConversation(long moduleId, String recipient, String subject, String body) throws XmlRpcException
	{
		return result(call("new_conversation", bytes(recipient), bytes(subject), bytes(body)), null);
	}

	public TaskResult<ConversationPage> getConversationPage(long moduleId, int page, int pageSize) throws XmlRpcException
	{
		// Each conversation's text members may arrive as byte arrays, which text decodes as UTF-8.
		// A missing last_conv_time leaves date null, and the participants struct is stored
		// unchanged as extras.
		Map<String, Object> answer =(Map<String, Object>) call("get_conversations", page, pageSize);
		ConversationPage conversationPage =new ConversationPage();
		conversationPage.conversations =new ArrayList<Conversation>();
		for (Object o : list(answer.get("list")))
		{
			Map<String, Object> map =(Map<String, Object>) o;
			Conversation conversation =new Conversation();
			conversation.id =text(map.get("conv_id"));
			conversation.title =text(map.get("conv_title"));
			conversation.author =text(map.get("conv_author"));
			conversation.date =(Date) map.get("last_conv_time");
			conversation.extras =(HashMap<String, Object>) map.get("participants");
			conversationPage.conversations.add(conversation);
		}
		return result(answer, conversationPage);
	}

	/** The web page of a topic, or of an announcement. */
	public static String getShareUrl(ForumModule module, String forumId, String title, String topicId, boolean announcement)
	{
		// For example, a module url of F and topic "42" give F + "/topic/42", or F +
		// "/announcement/42" when announcement is true.
		return module.url + (announcement ? "/announcement/" : "/topic/") + topicId;
	}

	public Object call(String method, Object... params) throws XmlRpcException
	{
		XmlRpcClientConfigImpl config =new XmlRpcClientConfigImpl();
		try
		{
			// The URL is rebuilt from the setting on every call, so a changed forum address takes
			// effect on the next request. A malformed one is rethrown as XmlRpcException, so
			// callers only handle that type.
			config.setServerURL(new URL(app.settings.getForumUrl() + "/xmlrpc"));
		}
		catch (MalformedURLException ex)
		{
			throw new XmlRpcException(ex.getMessage(), ex);
		}
		final XmlRpcClient client =new XmlRpcClient();
		client.setConfig(config);
		// The factory hands each request its own CookieTransport, which reads and writes the
		// repository's cookie fields.
		client.setTransportFactory(new XmlRpcTransportFactory()
		{
			@Override
			public XmlRpcTransport getTransport()
			{
				return new CookieTransport(client);
			}
		});
		// Apache XML-RPC returns structs as maps, arrays as Object[], base64 as byte[], dateTime
		// as Date and int as Integer; the helpers below cast to exactly these.
		return client.execute(method, params);
	}

	/** Sends the session cookies and keeps those that the server sets. */
	public class CookieTransport extends XmlRpcSunHttpTransport
	{
		public CookieTransport(XmlRpcClient client)
		{
			super(client);
		}

		@Override
		protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException
		{
			// The standard headers are set first so the Cookie header is added to them, joining
			// both cookies in one header as "PHPSESSID=a; cc_session=b".
			super.initHttpHeaders(request);
			if (hasSession())
			{
				setRequestHeader("Cookie", PHP_COOKIE + "=" + phpSessionId + "; " + CC_COOKIE + "=" + ccSessionId);
			}
		}

		@Override
		protected InputStream getInputStream() throws XmlRpcException
		{
			InputStream in =super.getInputStream();
			// Response headers are readable only once super.getInputStream has opened the
			// connection. The status line's null key fails the case-insensitive compare, so it is
			// skipped like any other header.
			for (Map.Entry<String, List<String>> header : getURLConnection().getHeaderFields().entrySet())
			{
				for (String cookie : "Set-Cookie".equalsIgnoreCase(header.getKey()) ? header.getValue() : new ArrayList<String>())
				{
					// Keeps only the part before the first ";" and splits it on the first "=". For
					// example, "PHPSESSID=abc; path=/" gives name PHPSESSID and value abc.
					String[] pair =cookie.split(";")[0].trim().split("=", 2);
					if (pair[0].equals(PHP_COOKIE))
					{
						phpSessionId =pair[1];
					}
					else if (pair[0].equals(CC_COOKIE))
					{
						ccSessionId =pair[1];
					}
				}
			}
			return in;
		}
	}

	public static byte[] bytes(String text)
	{
		// Null becomes an empty byte array, so a missing value reaches the server as empty base64.
		return (text ==null ? "" : text).getBytes(StandardCharsets.UTF_8);
	}

	public static String text(Object value)
	{
		// Base64 members arrive as byte[] and are decoded as UTF-8; any other value uses toString,
		// and null gives "".
		if (value instanceof byte[])
		{
			return new String((byte[]) value, StandardCharsets.UTF_8);
		}
		return value ==null ? "" : value.toString();
	}

	private static Object[] list(Object value)
	{
		// Null gives an empty array, so the loops below simply do nothing for a missing list.
		return value ==null ? new Object[0] : (Object[]) value;
	}

	private static boolean flag(Map<String, Object> map, String key)
	{
		// Only Boolean.TRUE counts; a missing key, false or a non-boolean value all give false.
		return Boolean.TRUE.equals(map.get(key));
	}

	private static int number(Map<String, Object> map, String key)
	{
		Object value =map.get(key);
		// A missing key gives 0; a present value must be an Integer.
		return value ==null ? 0 : (Integer) value;
	}

	private static <T> TaskResult<T> result(Object answer, T data)
	{
		return fill(new TaskResult<T>(), answer, data);
	}

	private static ToggleResult toggle(Object answer)
	{
		return fill(new ToggleResult(), answer, null);
	}

	/** Fills a result from the server's answer: result (true or false) and result_text. */
	private static <R extends TaskResult<T>, T> R fill(R result, Object answer, T data)
	{
		// The answer must be a struct. A missing "result" means failure, and a missing result_text
		// gives an empty message.
		Map<String, Object> map =(Map<String, Object>) answer;
		result.success =flag(map, "result");
		result.errorMessage =text(map.get("result_text"));
		result.data =data;
		return result;
	}

	private static List<ForumBoard> boards(Object answer)
	{
		List<ForumBoard> boards =new ArrayList<ForumBoard>();
		for (Object o : list(answer))
		{
			Map<String, Object> map =(Map<String, Object>) o;
			ForumBoard board =new ForumBoard();
			board.id =text(map.get("forum_id"));
			board.parentId =text(map.get("parent_id"));
			board.name =text(map.get("forum_name"));
			board.url =text(map.get("url"));
			board.isCategory =flag(map, "is_category");
			// A board whose answer lacks "accessible" gets false here, replacing ForumBoard's
			// default of true.
			board.accessible =flag(map, "accessible");
			// read is the inverse of new_post, so a board with no new_post member counts as read.
			board.read =!flag(map, "new_post");
			boards.add(board);
		}
		return boards;
	}

	private static List<TopicRecord> topics(Object answer)
	{
		List<TopicRecord> topics =new ArrayList<TopicRecord>();
		for (Object o : list(answer))
		{
			Map<String, Object> map =(Map<String, Object>) o;
			TopicRecord topic =new TopicRecord();
			topic.topicId =text(map.get("topic_id"));
			topic.forumId =text(map.get("forum_id"));
			topic.forumTitle =text(map.get("forum_name"));
			topic.title =text(map.get("topic_title"));
			topic.shortContent =text(map.get("short_content"));
			topic.authorName =text(map.get("topic_author_name"));
			topic.avatarUrl =text(map.get("icon_url"));
			// Either date stays null when the server leaves it out.
			topic.postDate =(Date) map.get("post_time");
			topic.lastPostDate =(Date) map.get("last_reply_time");
			topic.replyCount =number(map, "reply_number");
			topic.viewCount =number(map, "view_number");
			topic.likeCount =number(map, "like_count");
			topic.sticky =flag(map, "is_sticky");
			topic.announcement =flag(map, "is_announcement");
			topic.closed =flag(map, "is_closed");
			topic.deleted =flag(map, "is_deleted");
			topic.subscribed =flag(map, "is_subscribed");
			// As with boards, a topic without new_post counts as read.
			topic.read =!flag(map, "new_post");
			topics.add(topic);
		}
		return topics;
	}
}
