INSERT INTO tb_continents(upper_id,name_cn,name_en,code) VALUES(8454144,'亚洲','Asia','as');
INSERT INTO tb_continents(upper_id,name_cn,name_en,code) VALUES(6684672,'亚洲','Asia','as');
INSERT INTO tb_continents(upper_id,name_cn,name_en,code) VALUES(3342336,'欧洲','Europe','eu');
INSERT INTO tb_continents(upper_id,name_cn,name_en,code) VALUES(6356992,'大洋洲','Oceania','oc');
INSERT INTO tb_continents(upper_id,name_cn,name_en,code) VALUES(65536,'北美洲','North America','na');
