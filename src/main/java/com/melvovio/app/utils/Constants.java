package com.melvovio.app.utils;

/**
 * Role names of registrants and the keys of texts the screens look up.
 */
public class Constants {

    public static final String ROLE_DEFAULT = "attendee";
    public static final String ROLE_SPEAKER = "speaker";

    public static final String KEY_ASK_QUESTION = "session_action_ask_question";
    public static final String NO_CONNECTION_MSG = "general_alert_message_please_check_your_connection";
    public static final String LOGIN_REQUIRED_KEY = "general_alert_message_login_required";
    public static final String SPEAKERS_LABEL_KEY = "session_label_speakers";
}
