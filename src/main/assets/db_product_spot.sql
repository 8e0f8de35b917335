INSERT INTO tb_spot_product(spot,product) VALUES(1,101);
INSERT INTO tb_spot_product(spot,product) VALUES(2,101);
INSERT INTO tb_spot_product(spot,product) VALUES(3,102);
INSERT INTO tb_spot_product(spot,product) VALUES(4,103);
INSERT INTO tb_spot_product(spot,product) VALUES(5,104);
INSERT INTO tb_spot_product(spot,product) VALUES(6,105);
