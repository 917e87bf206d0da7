-- Tables that the service reads and writes; load with: mysql -h127.0.0.1 -uroot < src/main/resources/schema.sql
CREATE DATABASE IF NOT EXISTS ralbeza;
USE ralbeza;

CREATE TABLE IF NOT EXISTS workers (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS access_cards (
    id INT AUTO_INCREMENT PRIMARY KEY,
    w_id INT,
    card_number VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS terminals (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(255),
    name VARCHAR(255),
    username VARCHAR(255),
    password VARCHAR(255),
    deleted INT NOT NULL DEFAULT 0,
    terminal_type INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS terminal_workstation_relations (
    terminal_id INT NOT NULL,
    base_terminal_group INT NOT NULL
);

CREATE TABLE IF NOT EXISTS worker_terminal_relation (
    id INT AUTO_INCREMENT PRIMARY KEY,
    card_id INT NOT NULL,
    t_id INT NOT NULL,
    state INT NOT NULL DEFAULT 0,
    correct_state INT NOT NULL DEFAULT 1,
    position_in_terminal INT NOT NULL DEFAULT -1,
    error_on_sync INT NOT NULL DEFAULT 0,
    sync_flag INT NOT NULL DEFAULT 0
);
