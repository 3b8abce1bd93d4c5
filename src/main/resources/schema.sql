CREATE TABLE trainings (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    datum TEXT,
    startzeit TEXT,
    dauer_minuten INTEGER,
    modus TEXT,
    teilnehmende_anzahl INTEGER,
    teilnehmende_typ TEXT,
    durchfuehrende_person TEXT,
    ausgefallen_grund TEXT,
    titel TEXT,
    inhaltstyp TEXT,
    veranstaltungstyp TEXT,
    kommentar TEXT,
    geplant INTEGER DEFAULT 0,
    evaluation REAL
);

CREATE TABLE users (
    kuerzel TEXT PRIMARY KEY,
    name TEXT
);

CREATE TABLE training_types (
    name TEXT PRIMARY KEY
);

INSERT INTO training_types (name) VALUES ('bibliotheksnutzung');
INSERT INTO training_types (name) VALUES ('sonstiges');
