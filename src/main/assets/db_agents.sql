INSERT INTO tb_agents(id,code,name,update_dt) VALUES(1,'SUN','阳光旅行社','2024-01-10 09:00:00');
INSERT INTO tb_agents(id,code,name,update_dt) VALUES(2,'GLB','环球之旅','2024-01-10 09:00:00');
INSERT INTO tb_agents(id,code,name,update_dt) VALUES(3,'DFJ','东方假期','2024-01-10 09:00:00');
