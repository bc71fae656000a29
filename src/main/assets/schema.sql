CREATE TABLE speakers (
    id INTEGER PRIMARY KEY,
    eventid INTEGER,
    firstname TEXT,
    name TEXT,
    allowQandA INTEGER DEFAULT 0
);

CREATE TABLE speaker_session (
    speakerid INTEGER,
    sessionid INTEGER
);
