/*
 * Keys passed to LocalizedStrings to fetch texts: the ask-question form's labels, hints and
 * errors, and the session screen's action, alert and heading texts. Also holds the two registrant
 * role names.
 */
package com.melvovio.app.utils;

/**
 * Keys of the texts that the screens look up through LocalizedStrings, and role names of registrants.
 */
public class Constants {

    /**
     * The askquestion_ values are text keys, so changing one changes which text is shown. Each
     * must match a key the text store holds.
     */
    public static final String LABEL_NAME = "askquestion_label_name";
    public static final String LABEL_COMPANY = "askquestion_label_company";
    public static final String LABEL_SPEAKER = "askquestion_label_speaker";
    public static final String LABEL_POST_ANONYMOUSLY = "askquestion_label_post_anonymously";
    public static final String HINT_QUESTION = "askquestion_hint_question";
    public static final String LABEL_SPEAKER_PLACEHOLDER = "askquestion_label_choose_speaker";
    public static final String LABEL_NAME_ANONYMOUS = "askquestion_label_name_anonymous";
    public static final String LABEL_COMPANY_ANONYMOUS = "askquestion_label_company_anonymous";
    public static final String TITLE_SPEAKER_DIALOG = "askquestion_title_speakers";
    public static final String ACTION_SEND = "askquestion_action_send";
    public static final String ERROR_NAME_AND_COMPANY_MISSING = "askquestion_error_name_and_company_missing";
    public static final String ERROR_NAME_MISSING = "askquestion_error_name_missing";
    public static final String ERROR_COMPANY_MISSING = "askquestion_error_company_missing";
    public static final String ERROR_DETAILS_REQUIRED = "askquestion_error_details_required";
    public static final String ERROR_QUESTION_EMPTY = "askquestion_error_question_empty";
    public static final String ERROR_NO_CONNECTION = "askquestion_error_no_connection";

    /**
     * These are role names used as values, not text keys. ROLE_DEFAULT is the role of a registrant
     * who has no other role.
     */
    public static final String ROLE_DEFAULT = "attendee";
    public static final String ROLE_SPEAKER = "speaker";

    /**
     * Keys of the session screen's texts: the ask-question action, the no-connection and
     * login-required alerts, and the speakers heading.
     */
    public static final String KEY_ASK_QUESTION = "session_action_ask_question";
    public static final String NO_CONNECTION_MSG = "general_alert_message_please_check_your_connection";
    public static final String LOGIN_REQUIRED_KEY = "general_alert_message_login_required";
    public static final String SPEAKERS_LABEL_KEY = "session_label_speakers";
}
