-- Таблицы БД, которые читает и пишет LicManager.

-- Свойства БД: идентификатор БД и зашифрованная онлайн-лицензия (одна строка).
CREATE TABLE sysproperty (
    db_guid varchar(36) NOT NULL,
    licjs   text NULL
);
INSERT INTO sysproperty (db_guid) VALUES (gen_random_uuid()::text);

-- Организации-исполнители.
CREATE TABLE d_performer (
    id       integer PRIMARY KEY,
    inn      varchar(12) NOT NULL,
    d_name   varchar(255) NULL,
    del_date date NULL
);

-- Лицевые счета исполнителей.
CREATE TABLE b_accounts (
    id             integer PRIMARY KEY,
    id_d_performer integer NOT NULL REFERENCES d_performer (id),
    del_date       date NULL
);
