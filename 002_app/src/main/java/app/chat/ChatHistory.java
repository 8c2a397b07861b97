package app.chat;

/**
 * The chat history a chat app keeps; ChatController's lookup keys them by package.
 */
public class ChatHistory {
}
