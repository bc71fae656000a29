-- Rows for the session detail (app.agenda.SessionDetailFragment): event 1, session 7 with its
-- speakers, photos, launchers, documents, links and a sub-session, and meeting 20.
-- Load with -Ddata=stubs/session-data.sql.
INSERT INTO events VALUES ('1', 'Melvovio Expo', 'Europe/Brussels');
INSERT INTO sessions (id, eventid, parentid, name, description, date, starttime, endtime, startdate, enddate,
    locationname, mapid, xpos, ypos, url, imageurl, allowAddToConfbag, allowQandA, allowSessionRating,
    maximumcapacity, enablesessionchat, sessionChatConversationId, pubnubchannelid) VALUES
    ('7', '1', '0', 'Opening keynote', '<p><b>Welcome</b> to the expo: what is new this year.</p>', '12/03/2025',
    '09:00', '10:30', '2025-03-12 09:00:00', '2025-03-12 10:30:00', 'Hall A', 'm1', '120', '80',
    'https://expo.example/keynote', 'images/keynote.png', '1', '1', '1', '100', '1', 'c7', 'session-7');
INSERT INTO sessions (id, eventid, parentid, name, date, starttime, endtime, registrationrequired) VALUES
    ('8', '1', '7', 'Keynote questions', '12/03/2025', '10:00', '10:30', '1'),
    ('9', '1', '0', 'Mobile workshop', '12/03/2025', '11:00', '12:00', '0');
INSERT INTO metavalues (parentType, parentId, type, value) VALUES ('session', '7', 'image', 'images/hall.png');
INSERT INTO speakers (id, eventid, firstname, name, registrantid, allowQandA) VALUES (1, 1, 'Ada', 'Lovelace', '101', '1'), (2, 1, 'Alan', 'Turing', '102', '1');
INSERT INTO speaker_session VALUES (1, 7), (2, 7);
INSERT INTO launchers (id, eventid, moduletypeid, title, displaytype, mobileurl) VALUES
    ('l10', '1', '10', 'Sessions', NULL, NULL), ('l35', '1', '35', 'Notes', NULL, NULL),
    ('l40', '1', '40', 'Speakers', NULL, NULL), ('l43', '1', '43', 'Registration', NULL, NULL),
    ('l60', '1', '60', 'Rate this session', 'web', 'https://rate.example/?event=1'),
    ('l61', '1', '61', 'Q&A', 'native', NULL), ('l101', '1', '101', 'Chat', NULL, NULL),
    ('l102', '1', '102', 'Ask the speaker', NULL, NULL), ('l105', '1', '105', 'Polls', NULL, NULL);
INSERT INTO messagingsettings VALUES ('1', '1');
INSERT INTO questionsettings VALUES ('1', '1', '0');
INSERT INTO confbag (eventid, itemtable, tableid, documentlink) VALUES ('1', 'session', '7', 'https://expo.example/docs/keynote-slides.pdf');
INSERT INTO tracks VALUES ('t1', '1', 'Mobile', '#1E88E5');
INSERT INTO sessiontracks VALUES ('7', 't1'), ('9', 't1');
INSERT INTO sharedactions (itemtype, itemid, title, url) VALUES ('session', '7', 'Livestream', 'https://expo.example/live');
INSERT INTO forms VALUES ('f1', '1', 'Session feedback', '1', '0');
INSERT INTO linkedobject (origintype, originitemid, destinationtype, destinationitemid, title) VALUES
    ('session', '7', 'exhibitor', 'x1', 'Melvovio booth'), ('track', 't1', 'form', 'f1', 'Session feedback');
INSERT INTO votingpolls VALUES ('p1', '1', '7', 'Which topic should the keynote cover next year?', '1');
-- Ratings (module 106, anonymous allowed; the stand-in's seed holds session 7's ratings) and meeting 20
-- with its attendees' answers.
INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l106', '1', '106', 'Ratings and reviews');
INSERT INTO ratingsnreviewssettings VALUES ('1', '1', '1', '1', '1', '1', '0');
INSERT INTO sessions (id, eventid, parentid, name, date, starttime, endtime, location, meeting) VALUES
    ('20', '1', '0', 'Partner planning', '12/03/2025', '14:00', '14:30', 'Meeting room 2', '1');
INSERT INTO attendees VALUES ('5', '1', 'Ann', 'Lee'), ('21', '1', 'Bo', 'Kim'), ('22', '1', 'Cy', 'Doe');
INSERT INTO persprog (eventid, sessionid, attendeeid, meetingstatus) VALUES ('1', '20', '5', 'awaiting response'),
    ('1', '20', '21', 'confirmed'), ('1', '20', '22', 'declined');
-- The agenda layout (module 107, whose label the deep links carry).
INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('l107', '1', '107', 'Agenda');
