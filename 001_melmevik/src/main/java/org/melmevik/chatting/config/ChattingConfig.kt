package org.melmevik.chatting.config

object ChattingConfig {
    val id = "chatting.json"
}
