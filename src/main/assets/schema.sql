CREATE TABLE speakers (
    id INTEGER PRIMARY KEY,
    eventid INTEGER,
    firstname TEXT,
    name TEXT,
    allowQandA INTEGER DEFAULT 0,
    registrantid TEXT,
    imageurl TEXT
);

CREATE TABLE speaker_session (
    speakerid INTEGER,
    sessionid INTEGER
);

-- Session detail (app/agenda)
CREATE TABLE events (id TEXT PRIMARY KEY, name TEXT, timezone TEXT);
CREATE TABLE sessions (id TEXT PRIMARY KEY, eventid TEXT, parentid TEXT, name TEXT, description TEXT,
    date TEXT, starttime TEXT, endtime TEXT, startdate TEXT, enddate TEXT, locationname TEXT, location TEXT,
    mapid TEXT, xpos TEXT, ypos TEXT, url TEXT, imageurl TEXT, meeting TEXT DEFAULT '0', extraline TEXT,
    allowAddToConfbag TEXT, allowQandA TEXT, allowSessionRating TEXT, allowsessionreview TEXT,
    registrationrequired TEXT DEFAULT '0', maximumcapacity TEXT, isfull TEXT DEFAULT '0', isclosed TEXT DEFAULT '0',
    enablesessionchat TEXT, sessionChatConversationId TEXT, pubnubchannelid TEXT, sessiongroupid TEXT,
    exported_calendar_id TEXT);
CREATE TABLE metavalues (id INTEGER PRIMARY KEY, parentType TEXT, parentId TEXT, type TEXT, value TEXT);
CREATE TABLE confbag (id INTEGER PRIMARY KEY, eventid TEXT, itemtable TEXT, tableid TEXT, documentlink TEXT);
CREATE TABLE myconfbag (id INTEGER PRIMARY KEY, eventid TEXT, itemtype TEXT, itemid TEXT);
CREATE TABLE linkedobject (id INTEGER PRIMARY KEY, origintype TEXT, originitemid TEXT, destinationtype TEXT,
    destinationitemid TEXT, title TEXT);
CREATE TABLE forms (id TEXT PRIMARY KEY, eventid TEXT, title TEXT, isactive TEXT, isdeleted TEXT);
CREATE TABLE tracks (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, color TEXT);
CREATE TABLE sessiontracks (sessionid TEXT, trackid TEXT);
CREATE TABLE sharedactions (id INTEGER PRIMARY KEY, itemtype TEXT, itemid TEXT, title TEXT, url TEXT);
CREATE TABLE premium (tableId TEXT, tablename TEXT);
CREATE TABLE launchers (id TEXT PRIMARY KEY, eventid TEXT, moduletypeid TEXT, title TEXT, displaytype TEXT,
    mobileurl TEXT, value TEXT);
CREATE TABLE persprog (id INTEGER PRIMARY KEY, eventid TEXT, sessionid TEXT, attendeeid TEXT, meetingstatus TEXT);
CREATE TABLE myagenda (id INTEGER PRIMARY KEY, sessionid TEXT, eventid TEXT, registrantid TEXT);
CREATE TABLE attendees (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT);
CREATE TABLE registrant (id TEXT PRIMARY KEY, eventid TEXT, reg_roles TEXT);
CREATE TABLE questionsettings (eventid TEXT, allowanonymous TEXT, displayquestions TEXT);
CREATE TABLE conversation (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, pubnubchannelid TEXT,
    is_session_conversation INTEGER, unreadcount TEXT);
CREATE TABLE messagingsettings (eventid TEXT, enablechat TEXT);
CREATE TABLE votingpolls (id TEXT PRIMARY KEY, eventid TEXT, sessionid TEXT, question TEXT, visible TEXT);
CREATE TABLE ratingsnreviewssettings (eventid TEXT, showratings TEXT, allowsessionratings TEXT,
    allowsessionreviews TEXT, showreviews TEXT, anonymous TEXT, sessionmoderation TEXT);

-- Floor plan (app/floorplan), with sessions (mapid, xpos, ypos) and launchers above
CREATE TABLE map (id TEXT PRIMARY KEY, eventid TEXT, parentId TEXT, title TEXT, imageurl TEXT, width TEXT, height TEXT, x TEXT, y TEXT);
CREATE TABLE mapv2 (id TEXT PRIMARY KEY, mapid TEXT, zoomlevel TEXT, imageurl TEXT);
CREATE TABLE exhibitors (id TEXT PRIMARY KEY, eventid TEXT, mapid TEXT, name TEXT, x1 TEXT, y1 TEXT);
CREATE TABLE groups (id TEXT PRIMARY KEY, eventid TEXT, name TEXT);
CREATE TABLE groupitems (groupid TEXT, itemid TEXT, itemtable TEXT);
CREATE TABLE indoor_routing_points (id TEXT PRIMARY KEY, eventid TEXT, mapid TEXT, x TEXT, y TEXT);
CREATE TABLE indoor_routing_paths (id TEXT PRIMARY KEY, eventid TEXT, point1 TEXT, point2 TEXT);
CREATE TABLE ad (id TEXT PRIMARY KEY, eventid TEXT);

CREATE TABLE activityfeedsettings (
    eventid TEXT,
    disable_likes TEXT DEFAULT '0',
    disable_comments TEXT DEFAULT '0'
);
