package ru.ip.telegram;

/**
 * Stand-in for the Telegram client library's incoming message; the stand-in client never
 * receives one.
 */
public class TelegramInMessage {
}
