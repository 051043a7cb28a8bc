-- each file records that it ran, so the tests see the order
CREATE TABLE runs (id INT AUTO_INCREMENT PRIMARY KEY, v INT);
INSERT INTO runs(v) VALUES (1);
