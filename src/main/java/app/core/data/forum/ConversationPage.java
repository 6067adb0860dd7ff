/*
 * One page of private conversations, in the order the server listed them.
 */
package app.core.data.forum;

import java.util.List;

public class ConversationPage
{
	public List<Conversation> conversations;
}
