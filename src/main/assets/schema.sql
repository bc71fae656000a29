CREATE TABLE activityfeedsettings (
    eventid TEXT,
    disable_likes TEXT DEFAULT '0',
    disable_comments TEXT DEFAULT '0'
);
