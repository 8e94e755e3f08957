package ru.ip.telegram;

/**
 * Stand-in for the Telegram client library's incoming update; the stand-in client never
 * receives one.
 */
public class TelegramInUpdate {
}
