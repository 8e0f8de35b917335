INSERT INTO tb_rates(currency,rate,update_dt) VALUES('CNY',100.0,'2024-01-10 09:00:00');
INSERT INTO tb_rates(currency,rate,update_dt) VALUES('USD',720.0,'2024-01-10 09:00:00');
INSERT INTO tb_rates(currency,rate,update_dt) VALUES('JPY',4.8,'2024-01-10 09:00:00');
INSERT INTO tb_rates(currency,rate,update_dt) VALUES('EUR',780.0,'2024-01-10 09:00:00');
