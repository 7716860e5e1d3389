-- Base schema of the main store: the tables, columns and rows that the Java migrations V2_0_0..V2_8_0
-- (classpath:it/ralnelio/cm/db/migration) expect before they run. Column names are the ones those
-- migrations read, rename or drop; the foreign keys cascade as the bulk deletes of the repositories need.
CREATE TABLE country (un2 VARCHAR(2) NOT NULL PRIMARY KEY, un3 VARCHAR(3));
CREATE TABLE game (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(32) NOT NULL UNIQUE, team_size INT DEFAULT 1 NOT NULL);
CREATE TABLE sponsor (name VARCHAR(255) NOT NULL PRIMARY KEY, picture VARCHAR(255));
CREATE TABLE team (name VARCHAR(32) NOT NULL PRIMARY KEY);
CREATE TABLE preference (param_key VARCHAR(255) NOT NULL PRIMARY KEY, param_val VARCHAR(4096));
CREATE TABLE location (code VARCHAR(16) NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL);
CREATE TABLE dongle_history (id BIGINT AUTO_INCREMENT PRIMARY KEY, code VARCHAR(255), history_time TIMESTAMP);
CREATE TABLE reward_template (name VARCHAR(255) NOT NULL, reward_pos INT NOT NULL, share NUMERIC(5,4) DEFAULT 0 NOT NULL,
  CONSTRAINT reward_template_pk PRIMARY KEY (name, reward_pos));
CREATE TABLE level_template (name VARCHAR(255) NOT NULL, number INT NOT NULL, ante INT DEFAULT 0 NOT NULL, small_blind INT DEFAULT 0 NOT NULL,
  big_blind INT DEFAULT 0 NOT NULL, minutes INT DEFAULT 0 NOT NULL, break_minutes INT DEFAULT 0 NOT NULL,
  CONSTRAINT level_template_pk PRIMARY KEY (name, number));
CREATE TABLE viewer_layout (id BIGINT AUTO_INCREMENT PRIMARY KEY, type INT DEFAULT 1 NOT NULL, name VARCHAR(255) NOT NULL,
  editable BOOLEAN DEFAULT TRUE NOT NULL, hide_prize_pool BOOLEAN DEFAULT FALSE NOT NULL, hide_addon BOOLEAN DEFAULT FALSE NOT NULL,
  hide_border BOOLEAN DEFAULT FALSE NOT NULL, hide_entries BOOLEAN DEFAULT FALSE NOT NULL, hide_late BOOLEAN DEFAULT FALSE NOT NULL,
  separate_re BOOLEAN DEFAULT FALSE NOT NULL, bg_color VARCHAR(16) NOT NULL, label_color VARCHAR(16) NOT NULL, text_color VARCHAR(16) NOT NULL,
  clock_color VARCHAR(16) NOT NULL, pause_color VARCHAR(16) NOT NULL, ticker_color VARCHAR(16) NOT NULL, border_color VARCHAR(16),
  header_left_bg_file VARCHAR(255), header_right_bg_file VARCHAR(255), footer_bg_file VARCHAR(255), main_bg_file VARCHAR(255), level_audio_file VARCHAR(255));
CREATE TABLE standings_layout (id BIGINT AUTO_INCREMENT PRIMARY KEY, type INT DEFAULT 1 NOT NULL, name VARCHAR(255) NOT NULL,
  editable BOOLEAN DEFAULT TRUE NOT NULL, hide_nickname BOOLEAN DEFAULT FALSE NOT NULL, hide_country BOOLEAN DEFAULT FALSE NOT NULL,
  hide_seat BOOLEAN DEFAULT FALSE NOT NULL, hide_addon BOOLEAN DEFAULT FALSE NOT NULL,
  bg_color VARCHAR(16) NOT NULL, label_color VARCHAR(16) NOT NULL, text_color VARCHAR(16) NOT NULL, ticker_color VARCHAR(16) NOT NULL,
  header_left_bg_file VARCHAR(255), header_right_bg_file VARCHAR(255), footer_bg_file VARCHAR(255));
CREATE TABLE club (id BIGINT AUTO_INCREMENT PRIMARY KEY, club_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL,
  last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL, last_upload TIMESTAMP, code VARCHAR(255) NOT NULL UNIQUE,
  lang VARCHAR(8) DEFAULT 'it_IT' NOT NULL, hide_currsym BOOLEAN DEFAULT FALSE NOT NULL, name VARCHAR(255) NOT NULL,
  logo VARCHAR(255), phone VARCHAR(255), email VARCHAR(255), website VARCHAR(255), street VARCHAR(255), postal_code VARCHAR(10),
  location2 VARCHAR(255), province VARCHAR(255), country VARCHAR(2), pt_formula VARCHAR(1024), cr_formula VARCHAR(1024),
  max_tables INT, netcard_fmt VARCHAR(255), mobile_add BOOLEAN DEFAULT TRUE NOT NULL, print_copy BOOLEAN DEFAULT FALSE NOT NULL,
  tax_value NUMERIC(10,2) DEFAULT 0 NOT NULL, expiration_date DATE, early_renewals INT DEFAULT 0 NOT NULL, pre_exp_valid INT DEFAULT 0 NOT NULL,
  CONSTRAINT club_country_fk FOREIGN KEY (country) REFERENCES country(un2));
CREATE TABLE player (id BIGINT AUTO_INCREMENT PRIMARY KEY, remote_id BIGINT DEFAULT 0 NOT NULL, last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL,
  club_card VARCHAR(32) NOT NULL UNIQUE, network_card VARCHAR(32) UNIQUE, start_date DATE NOT NULL, expiration_date DATE NOT NULL, renew_date DATE NOT NULL,
  first_name VARCHAR(255) NOT NULL, last_name VARCHAR(255) NOT NULL, nickname VARCHAR(255), tax_code VARCHAR(16), gender VARCHAR(1),
  birthday DATE, birthloc VARCHAR(255), street VARCHAR(255), postal_code VARCHAR(10), location2 VARCHAR(255), province VARCHAR(255),
  country VARCHAR(2), nation VARCHAR(2), email VARCHAR(255), phone VARCHAR(255), notes VARCHAR(1024), picture VARCHAR(255),
  profession VARCHAR(255), online VARCHAR(32), code INT, facebook VARCHAR(255), twitter VARCHAR(255), promoter VARCHAR(255),
  fav_casino VARCHAR(255), fav_club VARCHAR(255), fav_transport VARCHAR(16), fav_month INT, sponsor2 VARCHAR(255),
  ban_until DATE, ban_notes VARCHAR(64), suspend_until DATE, suspend_notes VARCHAR(64), status_points INT DEFAULT 0 NOT NULL,
  credits NUMERIC(11,3) DEFAULT 0 NOT NULL, rake_back NUMERIC(10,2) DEFAULT 0 NOT NULL, team VARCHAR(32), team_captain BOOLEAN DEFAULT FALSE NOT NULL,
  CONSTRAINT player_country_fk FOREIGN KEY (country) REFERENCES country(un2),
  CONSTRAINT player_nation_fk FOREIGN KEY (nation) REFERENCES country(un2),
  CONSTRAINT player_sponsor_fk FOREIGN KEY (sponsor2) REFERENCES sponsor(name),
  CONSTRAINT player_team_fk FOREIGN KEY (team) REFERENCES team(name) ON DELETE SET NULL);
CREATE TABLE play_level (player BIGINT NOT NULL, name VARCHAR(32) NOT NULL, CONSTRAINT play_level_fk FOREIGN KEY (player) REFERENCES player(id) ON DELETE CASCADE);
CREATE TABLE played_game (player BIGINT NOT NULL, name VARCHAR(32) NOT NULL, CONSTRAINT played_game_fk FOREIGN KEY (player) REFERENCES player(id) ON DELETE CASCADE);
CREATE TABLE tournament (id BIGINT AUTO_INCREMENT PRIMARY KEY, remote_id BIGINT DEFAULT 0 NOT NULL, last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL,
  name VARCHAR(255) NOT NULL, comp_type VARCHAR(16) DEFAULT 'tournament' NOT NULL, status VARCHAR(16) NOT NULL, game BIGINT,
  start_date DATE, end_date DATE, day1_levels INT DEFAULT 0 NOT NULL, fusion_day INT, multi_room_id BIGINT, perf_seq INT DEFAULT 0 NOT NULL,
  poster VARCHAR(255), poster_uploaded BOOLEAN DEFAULT FALSE NOT NULL, reentry_count INT, reentry_type VARCHAR(16),
  satellite NUMERIC(10,2), min_level NUMERIC(10,2), max_level NUMERIC(10,2), rebuy_level NUMERIC(10,2), fee_percent NUMERIC(5,4),
  guaranteed NUMERIC(10,2) DEFAULT 0 NOT NULL, knockout_token NUMERIC(10,2) DEFAULT 0 NOT NULL, tax_value NUMERIC(10,2) DEFAULT 0 NOT NULL,
  hide_names BOOLEAN DEFAULT FALSE NOT NULL, viewer_layout BIGINT DEFAULT 1 NOT NULL, standings_layout BIGINT DEFAULT 1 NOT NULL,
  sched_date TIMESTAMP, buffet_en BOOLEAN DEFAULT FALSE, buffet NUMERIC(10,2) DEFAULT 0, freeroll BOOLEAN DEFAULT FALSE, level_minutes INT DEFAULT 0,
  num_day1 INT, num_tables INT, first_table INT DEFAULT 1, table_size INT DEFAULT 10, register_until INT DEFAULT 1, game_alternative VARCHAR(32),
  win_button BOOLEAN, gender_wildcard BOOLEAN, room_expense NUMERIC(10,2), buffet_expense NUMERIC(10,2), staff_share NUMERIC(5,4),
  addon BOOLEAN DEFAULT FALSE, addon_price NUMERIC(10,2) DEFAULT 0, addon_fee NUMERIC(10,2) DEFAULT 0, addon_points INT DEFAULT 0, addon_max INT, addon_limit INT, addon_alert INT,
  rebuy BOOLEAN DEFAULT FALSE, rebuy_price NUMERIC(10,2) DEFAULT 0, rebuy_fee NUMERIC(10,2) DEFAULT 0, rebuy_points INT DEFAULT 0, rebuy_max INT, rebuy_limit INT, rebuy_short_only BOOLEAN,
  chance2 BOOLEAN DEFAULT FALSE, chance2_price NUMERIC(10,2) DEFAULT 0, chance2_fee NUMERIC(10,2) DEFAULT 0, chance2_points INT DEFAULT 0, chance2_max INT, chance2_limit INT,
  timeliness_points INT DEFAULT 0, timeliness_limit INT, return_count INT, source_id BIGINT, current_day BIGINT, paid_provision NUMERIC(10,2),
  CONSTRAINT tournament_game_fk FOREIGN KEY (game) REFERENCES game(id));
CREATE TABLE buy_in (tournament BIGINT NOT NULL, buyin NUMERIC(10,2) DEFAULT 0 NOT NULL, fee NUMERIC(10,2) DEFAULT 0 NOT NULL, initial_points INT DEFAULT 0 NOT NULL,
  CONSTRAINT buy_in_pk PRIMARY KEY (tournament, buyin, fee, initial_points),
  CONSTRAINT buy_in_tournament_fk FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE);
CREATE TABLE level (tournament BIGINT NOT NULL, number INT NOT NULL, ante INT DEFAULT 0 NOT NULL, small_blind INT DEFAULT 0 NOT NULL, big_blind INT DEFAULT 0 NOT NULL,
  minutes INT DEFAULT 0 NOT NULL, break_minutes INT DEFAULT 0 NOT NULL, CONSTRAINT level_pk PRIMARY KEY (tournament, number),
  CONSTRAINT level_tournament_fk FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE);
CREATE TABLE reward (tournament BIGINT NOT NULL, reward_pos INT NOT NULL, share NUMERIC(5,4) DEFAULT 0 NOT NULL, reward_value NUMERIC(10,2) DEFAULT 0 NOT NULL,
  CONSTRAINT reward_pk PRIMARY KEY (tournament, reward_pos), CONSTRAINT reward_tournament_fk FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE);
CREATE TABLE bounty (tournament BIGINT NOT NULL, number INT NOT NULL, bounty NUMERIC(10,2) DEFAULT 0 NOT NULL,
  CONSTRAINT bounty_pk PRIMARY KEY (tournament, number), CONSTRAINT bounty_tournament_fk FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE);
CREATE TABLE day (id BIGINT AUTO_INCREMENT PRIMARY KEY, tournament BIGINT NOT NULL, major INT DEFAULT 1 NOT NULL, minor INT DEFAULT 0 NOT NULL,
  name VARCHAR(16), first_level INT, next_level INT, current_level INT DEFAULT 1 NOT NULL, last_level INT, last_level_remaining_time INT DEFAULT 0 NOT NULL,
  remaining_time INT DEFAULT 0 NOT NULL, remaining_pause_time INT DEFAULT 0 NOT NULL, next_pause_time INT, playing BOOLEAN DEFAULT FALSE NOT NULL,
  message VARCHAR(255), ticker VARCHAR(255), num_tables INT DEFAULT 1 NOT NULL, addon BOOLEAN, rebuy BOOLEAN, chance2 BOOLEAN, timeliness BOOLEAN,
  CONSTRAINT day_tournament_fk FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE);
CREATE TABLE performance (id BIGINT AUTO_INCREMENT PRIMARY KEY, remote_id BIGINT DEFAULT 0 NOT NULL, perf_time TIMESTAMP NOT NULL, hidden BOOLEAN DEFAULT FALSE NOT NULL,
  seq INT DEFAULT 0 NOT NULL, points INT DEFAULT 0 NOT NULL, initial_points INT DEFAULT 0 NOT NULL, last_points_update TIMESTAMP NOT NULL, bounty INT DEFAULT 0 NOT NULL,
  ko_tokens INT DEFAULT 0 NOT NULL, timeliness BOOLEAN DEFAULT FALSE NOT NULL, reentry BOOLEAN DEFAULT FALSE NOT NULL, last_table INT, last_pos INT, last_points INT,
  end_level INT, end_level_seconds INT DEFAULT 0 NOT NULL, end_time TIMESTAMP, prize NUMERIC(10,2), bounties NUMERIC(10,2),
  play_start TIMESTAMP, play_stop TIMESTAMP, rake_back NUMERIC(10,2) DEFAULT 0 NOT NULL, end_day BIGINT,
  addon INT, rebuy INT, chance2i INT, add_req BOOLEAN, repeat_req BOOLEAN,
  CONSTRAINT performance_end_day_fk FOREIGN KEY (end_day) REFERENCES day(id) ON DELETE SET NULL);
CREATE TABLE registration (id BIGINT AUTO_INCREMENT PRIMARY KEY, tournament BIGINT NOT NULL, player BIGINT NOT NULL, performance BIGINT,
  reg_time TIMESTAMP NOT NULL, buyin NUMERIC(10,2) DEFAULT 0 NOT NULL, fee NUMERIC(10,2) DEFAULT 0 NOT NULL, prize NUMERIC(10,2) DEFAULT 0 NOT NULL,
  bounties NUMERIC(10,2), paid BOOLEAN DEFAULT FALSE NOT NULL, paid_cr BOOLEAN DEFAULT FALSE NOT NULL, wildcard BOOLEAN DEFAULT FALSE NOT NULL,
  favorite_teammate BIGINT,
  CONSTRAINT registration_tournament_fk FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE,
  CONSTRAINT registration_player_fk FOREIGN KEY (player) REFERENCES player(id) ON DELETE CASCADE,
  CONSTRAINT registration_performance_fk FOREIGN KEY (performance) REFERENCES performance(id) ON DELETE SET NULL);
CREATE TABLE performance_rank (day BIGINT NOT NULL, performance BIGINT NOT NULL, remote_id BIGINT DEFAULT 0 NOT NULL, points INT DEFAULT 0 NOT NULL,
  last_points_update TIMESTAMP, end_level INT, end_level_seconds INT DEFAULT 0 NOT NULL, end_time TIMESTAMP, seat_table INT, seat_pos INT,
  reentry BOOLEAN DEFAULT FALSE NOT NULL, timeliness BOOLEAN DEFAULT FALSE NOT NULL, addon INT DEFAULT 0 NOT NULL, rebuy INT DEFAULT 0 NOT NULL,
  chance2i INT DEFAULT 0 NOT NULL, ko_tokens INT DEFAULT 0 NOT NULL,
  CONSTRAINT performance_rank_pk PRIMARY KEY (day, performance),
  CONSTRAINT performance_rank_day_fk FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE,
  CONSTRAINT performance_rank_performance_fk FOREIGN KEY (performance) REFERENCES performance(id) ON DELETE CASCADE);
CREATE TABLE seat (day BIGINT NOT NULL, seat_table INT NOT NULL, seat_pos INT NOT NULL, performance BIGINT,
  CONSTRAINT seat_pk PRIMARY KEY (day, seat_table, seat_pos),
  CONSTRAINT seat_day_fk FOREIGN KEY (day) REFERENCES day(id) ON DELETE CASCADE,
  CONSTRAINT seat_performance_fk FOREIGN KEY (performance) REFERENCES performance(id) ON DELETE SET NULL);
CREATE TABLE league (id BIGINT AUTO_INCREMENT PRIMARY KEY, remote_id BIGINT DEFAULT 0 NOT NULL, last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP() NOT NULL,
  name VARCHAR(255) NOT NULL, status VARCHAR(16) NOT NULL, start_date DATE, end_date DATE, pt_formula VARCHAR(1024), hide_names BOOLEAN DEFAULT FALSE NOT NULL,
  team BOOLEAN DEFAULT FALSE NOT NULL, team_min INT DEFAULT 0 NOT NULL, top_res INT DEFAULT 0 NOT NULL,
  provision BOOLEAN DEFAULT FALSE, provision_percent NUMERIC(5,4), provision_value NUMERIC(10,2), residual_provision NUMERIC(10,2),
  prov_ao BOOLEAN DEFAULT FALSE, prov_rb BOOLEAN DEFAULT FALSE, prov_dc BOOLEAN DEFAULT FALSE, standings_layout BIGINT,
  CONSTRAINT league_standings_layout_fk FOREIGN KEY (standings_layout) REFERENCES standings_layout(id) ON DELETE SET NULL);
CREATE TABLE league_tournament (league BIGINT NOT NULL, tournament BIGINT NOT NULL, start_time TIMESTAMP, provision NUMERIC(10,2), multiplier INT DEFAULT 1 NOT NULL,
  CONSTRAINT league_tournament_pk PRIMARY KEY (league, tournament),
  CONSTRAINT league_tournament_league_fk FOREIGN KEY (league) REFERENCES league(id) ON DELETE CASCADE,
  CONSTRAINT league_tournament_tournament_fk FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE);
CREATE TABLE league_rank (league BIGINT NOT NULL, player BIGINT NOT NULL, last_update TIMESTAMP NOT NULL, points INT DEFAULT 0 NOT NULL,
  team VARCHAR(32), team_captain BOOLEAN DEFAULT FALSE NOT NULL, CONSTRAINT league_rank_pk PRIMARY KEY (league, player),
  CONSTRAINT league_rank_league_fk FOREIGN KEY (league) REFERENCES league(id) ON DELETE CASCADE,
  CONSTRAINT league_rank_player_fk FOREIGN KEY (player) REFERENCES player(id) ON DELETE CASCADE);
CREATE TABLE team_rank2 (league BIGINT NOT NULL, team VARCHAR(32) NOT NULL, last_update TIMESTAMP NOT NULL, points INT DEFAULT 0 NOT NULL,
  CONSTRAINT team_rank2_pk PRIMARY KEY (league, team),
  CONSTRAINT team_rank2_league_fk FOREIGN KEY (league) REFERENCES league(id) ON DELETE CASCADE,
  CONSTRAINT team_rank2_team_fk FOREIGN KEY (team) REFERENCES team(name) ON DELETE CASCADE ON UPDATE CASCADE);
CREATE TABLE player_rank (league BIGINT NOT NULL, tournament BIGINT NOT NULL, player BIGINT NOT NULL, last_update TIMESTAMP NOT NULL, points INT DEFAULT 0 NOT NULL,
  CONSTRAINT player_rank_pk PRIMARY KEY (league, tournament, player),
  CONSTRAINT player_rank_league_fk FOREIGN KEY (league) REFERENCES league(id) ON DELETE CASCADE,
  CONSTRAINT player_rank_tournament_fk FOREIGN KEY (tournament) REFERENCES tournament(id) ON DELETE CASCADE,
  CONSTRAINT player_rank_player_fk FOREIGN KEY (player) REFERENCES player(id) ON DELETE CASCADE);
-- Layouts with id 1, the DEFAULT of the layout foreign keys that V2_1_0 and V2_3_0 add; V2_5_3 takes the
-- non-editable standings layout of type 2.
INSERT INTO viewer_layout (id, type, name, editable, bg_color, label_color, text_color, clock_color, pause_color, ticker_color, border_color)
  VALUES (1, 1, 'Base', FALSE, '#000000', '#ffffff', '#ffffff', '#ffffff', '#ffffff', '#ffffff', '#ffffff'),
         (2, 2, 'Classic', FALSE, '#000000', '#ffffff', '#ffffff', '#ffffff', '#ffffff', '#ffffff', '#ffffff');
INSERT INTO standings_layout (id, type, name, editable, bg_color, label_color, text_color, ticker_color)
  VALUES (1, 1, 'Base', FALSE, '#000000', '#ffffff', '#ffffff', '#ffffff'),
         (2, 2, 'Cash', FALSE, '#000000', '#ffffff', '#ffffff', '#ffffff');
ALTER TABLE viewer_layout ALTER COLUMN id RESTART WITH 3;
ALTER TABLE standings_layout ALTER COLUMN id RESTART WITH 3;
