-- UGO: the MariaDB schema. mariadb -u root -e 'CREATE DATABASE ugo' && mariadb -u root ugo < schema.sql
CREATE TABLE settings (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100) NOT NULL UNIQUE, value VARCHAR(255));
-- user_level_id: 1 konobar, 2 admin, 3 gazda
CREATE TABLE users (id INT AUTO_INCREMENT PRIMARY KEY, full_name VARCHAR(100) NOT NULL, passkey VARCHAR(50) NOT NULL UNIQUE, user_level_id INT NOT NULL DEFAULT 1);
-- a printer is served by the print server at host:port, printer 0 (none here) by the register's own (print.port)
CREATE TABLE printers (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), host VARCHAR(100) NOT NULL, port INT NOT NULL);
CREATE TABLE product_groups (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100) NOT NULL);
-- price is the price of the moment, set from regular_price and akcijske_cijene by the promotions timer
CREATE TABLE products (id INT AUTO_INCREMENT PRIMARY KEY, product_group_id INT, printer_id INT NOT NULL DEFAULT 0, name VARCHAR(100) NOT NULL,
  price DECIMAL(10,2) NOT NULL DEFAULT 0, regular_price DECIMAL(10,2) NOT NULL DEFAULT 0, sort INT NOT NULL DEFAULT 0, is_visible TINYINT(1) NOT NULL DEFAULT 1);
CREATE TABLE akcijske_cijene (id INT AUTO_INCREMENT PRIMARY KEY, product_id INT NOT NULL, price DECIMAL(10,2) NOT NULL, starts DATETIME NOT NULL, ends DATETIME NOT NULL);
CREATE TABLE product_prilozi (id INT AUTO_INCREMENT PRIMARY KEY, product_id INT NOT NULL, prilog_id INT NOT NULL, is_default TINYINT(1) NOT NULL DEFAULT 0);
CREATE TABLE slijedovi (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL);
CREATE TABLE nacini_pripreme (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL);
CREATE TABLE payment_types (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL, enabled TINYINT(1) NOT NULL DEFAULT 1, type INT NOT NULL DEFAULT 1, icon VARCHAR(100));
-- opened: comp.broj of the computer that has the table open, 0 when none
CREATE TABLE tables (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL, opened INT NOT NULL DEFAULT 0);
CREATE TABLE orders (id INT AUTO_INCREMENT PRIMARY KEY, table_id INT NOT NULL, is_NS TINYINT(1) NOT NULL DEFAULT 0,
  modified TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP);
CREATE TABLE sales (id INT AUTO_INCREMENT PRIMARY KEY, date DATETIME NOT NULL, kasa INT NOT NULL, user_id INT, table_id INT, payment_type_id INT NOT NULL,
  price DECIMAL(10,2) NOT NULL, partner_id INT, note VARCHAR(255), jir VARCHAR(50), reported TINYINT(1) NOT NULL DEFAULT 0);
CREATE TABLE sale_items (id INT AUTO_INCREMENT PRIMARY KEY, sale_id INT, order_id INT NOT NULL, product_id INT NOT NULL, amount DECIMAL(10,3) NOT NULL,
  amount_sent DECIMAL(10,3) NOT NULL DEFAULT 0, price DECIMAL(10,2) NOT NULL, discount DECIMAL(5,2) NOT NULL DEFAULT 0, comment VARCHAR(255),
  slijed INT, nacin_pripreme_id INT, prilog_id INT);
CREATE TABLE control_ns (id INT AUTO_INCREMENT PRIMARY KEY, created DATETIME NOT NULL, user_id INT NOT NULL, table_id INT NOT NULL, price DECIMAL(10,2) NOT NULL);

INSERT INTO payment_types (id, name, enabled, type, icon) VALUES (1, 'Gotovina', 1, 1, 'gotovina.png'), (2, 'Kartica', 1, 2, 'kartica.png');
INSERT INTO users (full_name, passkey, user_level_id) VALUES ('Gazda', '1234', 3);
INSERT INTO settings (name, value) VALUES ('general.company', 'UGO'), ('general.oib', '00000000000'), ('general.allorder_enabled', '0'),
  ('general.allorder_izdaje_racun', '1'), ('general.allorder_izdaje_ns', '1'), ('general.razdvoji_ns', '0'), ('general.ns_enabled', '1'),
  ('general.order_control', '0'), ('general.restoranski_mod', '0'), ('general.discount', '1'), ('general.nn_prije_gotovina', '0'),
  ('general.days_clean_tables', '0'), ('general.db_version', '0'), ('security.barman_can_decrease_amount', '1'),
  ('security.konobar_brise_naruceno_u_kuhinji', '0'), ('security.barman_can_delete_ns', '0'), ('product.sort', 'name'),
  ('webreports.enabled', '1'), ('webreports.retroactive_sent', '0'), ('backup.auto_on_start', '0'), ('backup.auto_on_end', '0');
