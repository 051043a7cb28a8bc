-- version 2: users get an email address
ALTER TABLE t_user ADD COLUMN email VARCHAR(255);
UPDATE t_user SET email = 'alice@example.com' WHERE name = 'alice';
