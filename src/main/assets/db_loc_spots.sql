INSERT INTO tb_spots(id,division_upper,division_lower,name_zh_CN,update_dt) VALUES(1,3145731,65536,'西湖','2024-01-10 09:00:00');
INSERT INTO tb_spots(id,division_upper,division_lower,name_zh_CN,update_dt) VALUES(2,3145731,65536,'灵隐寺','2024-01-10 09:00:00');
INSERT INTO tb_spots(id,division_upper,division_lower,name_zh_CN,update_dt) VALUES(3,3145732,65536,'宽窄巷子','2024-01-10 09:00:00');
INSERT INTO tb_spots(id,division_upper,division_lower,name_zh_CN,update_dt) VALUES(4,3145733,131072,'玉龙雪山','2024-01-10 09:00:00');
INSERT INTO tb_spots(id,division_upper,division_lower,name_zh_CN,update_dt) VALUES(5,3145729,65536,'故宫','2024-01-10 09:00:00');
INSERT INTO tb_spots(id,division_upper,division_lower,name_zh_CN,update_dt) VALUES(6,8454144,65536,'浅草寺','2024-01-10 09:00:00');
INSERT INTO tb_spots(id,division_upper,division_lower,name_zh_CN,update_dt) VALUES(9,3145736,65536,'兵马俑','2024-01-10 09:00:00');
