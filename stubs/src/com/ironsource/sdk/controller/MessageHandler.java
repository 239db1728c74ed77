// Stand-in for ironSource's SDK: the class that handles the ad page's JavaScript messages.
package com.ironsource.sdk.controller;

public class MessageHandler {

    public void messageHandler(String command, String parameters) {
    }
}
