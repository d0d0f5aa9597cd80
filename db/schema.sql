-- 手机银行前置 mbank: tables of the code under src/main/java (MariaDB 10.11).
-- Loaded by db/start.sh into database mbank; every table is dropped and made anew.
-- Dates and times are strings, as the code writes them ('yyyy-MM-dd', 'HH:mm:ss').
-- Tables that the code fills with "insert into x values(...)" (no column list) keep
-- exactly the column count and order of those statements: do not reorder their columns.
--
-- Archive tables (same columns as their source, for "insert into <dst> select * from <src>"):
--   autoMoveData (SystemConfig.moveDataTables.*): ftrans_info -> ftrans_info_hst (tran_date),
--     ftrans_log -> ftrans_log_hst (tran_date), fcharge_rec -> fcharge_rec_hst (oper_date)
--   autoCheckData (SystemConfig.CheckDataTables.*, needs tran_code/status/chk_status):
--     ftrans_info -> ftrans_info_chk (可疑交易; not _hst, which autoMoveData fills with the same rows later)
--   fuser_points -> fuser_points_hst is named in the code (SolvetecPointDB).

set foreign_key_checks = 0;
drop table if exists facct_chg_rec, facct_lost_rec, facct_reg, facct_verify, fbill_platf_info,
	fbill_push_down, fbill_rec, fbill_reg, fbill_type, fbill_vertify_code, fbind_record, fblacklist,
	fcharge_15fyg, fcharge_15mx, fcharge_76tj, fcharge_black, fcharge_fygkwsf, fcharge_rec,
	fcharge_rec_hst, fcharge_set, fcharge_use, fdivpercent, ffunc_bankoff, ffunc_chg_rec,
	ffunc_control_detail, ffunc_ctl, ffunc_dept_detail, ffunc_type, ffunc_useroff, fhdshqfhz,
	fholiday, finfo_chg_rec, finf_mb_reg, finq_balance, floan_check, floan_rec, floan_remind,
	fmb_chg_rec, fmb_type, fm_dic, fm_jgm, fm_mbnum, fnotice_ctl, fpmbankinf, fpwd_chg_rec,
	fpwd_wrg_rec, frpt_lost_rec, fsn_sequence, fsys_para, fsys_para_dept, ftrans_error,
	ftrans_fee_set, ftrans_info, ftrans_info_chk, ftrans_info_hst, ftrans_log, ftrans_log_hst,
	ftrans_type, ftran_sum, fuser_auth, fuser_cnt, fuser_info, fuser_info_bc, fuser_points,
	fuser_points_hst, fuser_trans_record, f_access_number, f_citydz, f_extauth_trans, f_fkltj,
	f_hmhbdz, f_n15fygyear, f_nodedz, jgmcorinfo, lessthan15month, rate_type, sms_mbnum, test;
drop view if exists fpara_sys;

-- ---------------------------------------------------------------- reference tables

-- 机构: level 0 总行, 1 分行 (基构码, own group), 2 支行; groupjgm = 分行 whose parameters apply
create table fm_jgm (
	jgm varchar(20) not null primary key,
	jgmc varchar(100),
	superjgm varchar(20),
	groupjgm varchar(20),
	level varchar(2)
);

-- 系统参数
create table fsys_para (
	paraname varchar(50) not null primary key,
	paravalue varchar(500),
	remark varchar(200)
);

-- 机构参数 (jgm = groupjgm)
create table fsys_para_dept (
	jgm varchar(20) not null,
	paraname varchar(50) not null,
	paravalue varchar(500),
	primary key (jgm, paraname)
);

-- the code reads FPARA_SYS once (ywqt660002db) and FSYS_PARA everywhere else: same table
create view fpara_sys as select * from fsys_para;

-- 错误码
create table ftrans_error (
	errcode varchar(10) not null primary key,
	memo varchar(200)
);

create table fm_dic (
	type varchar(20),
	name varchar(20),
	cname varchar(50),
	flag varchar(2)
);

-- 功能 (tran_code) for the whole system; status 1 open
create table ffunc_type (
	tran_code varchar(8) not null primary key,
	cnname varchar(50),
	type int,
	status int
);

-- 机构开放的功能: type 0 all, 1 private, 2 public
create table ffunc_dept_detail (
	jgm varchar(20),
	tran_code varchar(8),
	cnname varchar(50),
	type int,
	status int,
	tran_limit decimal(16,2),
	day_limit decimal(16,2)
);

create table ffunc_bankoff (
	jgm varchar(20),
	func_code varchar(8)
);

create table ffunc_useroff (
	jgm varchar(20),
	user_id varchar(20),
	tran_code varchar(8)
);

-- 缴费类型
create table fbill_type (
	jgm varchar(20),
	bill_type int,
	bill_name varchar(100),
	area_id int,
	area_name varchar(100),
	mer_id varchar(40),
	mer_name varchar(100),
	prj_id varchar(40),
	prj_name varchar(100),
	money_flag varchar(2),
	mode varchar(2),
	status int,
	user_code varchar(40),
	mb_num varchar(20),
	valid_date varchar(20)
);

-- 转账类型 (trantype: 1 转出, 2 转入 ...)
create table ftrans_type (
	tranid varchar(10),
	trancode varchar(8),
	tranname varchar(50),
	trantype varchar(4),
	tranmode varchar(4),
	tags varchar(50),
	ispwd int,
	status varchar(2)
);

-- 服务费设置: target = status[4] (员工卡), mode = status[5] (缴费方式), item = tran codes "2210,3320"
create table fcharge_set (
	pk1 varchar(64),
	jgm varchar(20),
	target int,
	mode int,
	std int,
	type int,
	period int,
	money decimal(16,2),
	fav_money decimal(16,2),
	item varchar(200),
	effedate varchar(20),
	expirydate varchar(20)
);

-- 服务费分成比例 by months since registration
create table fdivpercent (
	jgm varchar(20),
	period1 int,
	period2 int,
	bankration decimal(10,4),
	fftration decimal(10,4)
);

create table ftrans_fee_set (
	jgm varchar(20),
	tran_code varchar(8),
	target int,
	type int,
	money_ll decimal(16,2),
	money_hl decimal(16,2),
	fee_ll decimal(16,2),
	fee_hl decimal(16,2),
	discount decimal(10,4),
	flag varchar(2)
);

-- 行别
create table f_hmhbdz (
	bnktype varchar(10),
	sname varchar(50),
	lname varchar(100),
	status int
);

-- 大额支付行号
create table fpmbankinf (
	cnapsno varchar(20),
	banknm varchar(200),
	ccpcid varchar(10),
	ccpcno varchar(10)
);

create table f_nodedz (
	node varchar(10),
	sname varchar(50),
	lname varchar(100)
);

create table f_citydz (
	citycode varchar(10),
	sname varchar(50),
	lname varchar(100)
);

-- 接入号 (type 1 移动, 2 联通 ...)
create table f_access_number (
	access_number varchar(30),
	type varchar(4),
	status int,
	sequence int
);

create table fblacklist (
	jgm varchar(20),
	idcard_type varchar(4),
	idcard_num varchar(40),
	mb_num varchar(20),
	level varchar(2)
);

create table finf_mb_reg (
	jgm varchar(20),
	mb_num varchar(20),
	mb_type int
);

create table fholiday (
	rq varchar(20)
);

create table fhdshqfhz (
	zh varchar(40),
	ye varchar(20)
);

-- fmb_type, sms_mbnum: only "select *" / "count(*)" in the code; columns as fm_mbnum
create table fmb_type (
	mb_type int,
	mb_name varchar(50)
);

create table fm_mbnum (
	mb_num varchar(20),
	mb_type int
);

create table sms_mbnum (
	mb_num varchar(20),
	mb_type int
);

create table rate_type (
	jgm varchar(20),
	rate_no varchar(20),
	status varchar(2)
);

-- 流水号: one counter per id (1 user, 2 reckoning, 3 bill info, 4 loan, 5 other); Aria, not InnoDB,
-- so that a number taken inside a long transaction does not lock the counter until its commit
create table fsn_sequence (
	id int not null primary key,
	seq int not null
) engine = aria;

-- ---------------------------------------------------------------- customers

-- status: 16 flag chars, one per state, read with substr(status, n, 1); sessionid/counterid: SIM message counters
create table fuser_info (
	pk1 varchar(64),
	user_id varchar(20),
	user_name varchar(100),
	jgm varchar(20),
	idcard_type varchar(4),
	idcard_num varchar(40),
	mb_num varchar(20),
	mb_type int,
	mbs_num varchar(20),
	address varchar(200),
	reg_jgm varchar(20),
	reg_date varchar(20),
	valid_date varchar(20),
	close_date varchar(20),
	pay_pwd varchar(64),
	zipcode varchar(10),
	status varchar(20),
	sessionid int,
	counterid int,
	dac varchar(64),
	key (user_id),
	key (mb_num),
	key (mbs_num)
);

create table fuser_info_bc (
	pk1 varchar(64),
	user_id varchar(20),
	user_name varchar(100),
	mb_num varchar(20),
	auth_code varchar(20),
	discount decimal(10,4),
	khjl varchar(40),
	cor_userid varchar(20),
	deposit decimal(16,2),
	charge decimal(16,2),
	oper_gy varchar(20),
	fav_date varchar(20),
	value1 decimal(16,2),
	value2 int,
	value3 varchar(20),
	key (user_id)
);

-- 电子盾 / 授权用户
create table fuser_auth (
	pk1 varchar(64),
	user_id varchar(20),
	open_date varchar(20),
	close_date varchar(20),
	user_type int,
	status int,
	channelflag varchar(10),
	reserve1 varchar(50),
	reserve2 varchar(50),
	reserve3 varchar(50),
	key (user_id)
);

-- SIM card counter (anti-replay)
create table fuser_cnt (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	card_cnt int,
	key (user_id)
);

-- 关联账户: acct_idx 1/2, status 1 valid
create table facct_reg (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	acct_jgm varchar(20),
	account varchar(40),
	acct_name varchar(100),
	alias varchar(100),
	acct_type int,
	acct_idx int,
	status int,
	reg_jgm varchar(20),
	dac varchar(64),
	cor_idx varchar(20),
	key (user_id),
	key (account)
);

create table facct_chg_rec (
	pk1 varchar(64),
	user_id varchar(20),
	oper_date varchar(20),
	oper_time varchar(20),
	account varchar(40),
	acct_name varchar(100),
	alias varchar(100),
	acct_jgm varchar(20),
	acct_type int,
	acct_idx int,
	status int,
	oper_jgm varchar(20),
	oper_gy1 varchar(20),
	oper_gy2 varchar(20)
);

create table facct_lost_rec (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	account varchar(40),
	oper_date varchar(20),
	oper_time varchar(20),
	reg_jgm varchar(20)
);

create table facct_verify (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	mbs_num varchar(20),
	v_date varchar(20),
	v_time varchar(20),
	account varchar(40),
	result int
);

-- 用户功能控制
create table ffunc_ctl (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	tran_code varchar(8),
	status int,
	tran_limit decimal(16,2),
	day_limit decimal(16,2),
	valid_date varchar(20),
	key (user_id)
);

-- type: 1 card, 2 counter
create table ffunc_chg_rec (
	pk1 varchar(64),
	user_id varchar(20),
	oper_date varchar(20),
	oper_time varchar(20),
	tran_code varchar(8),
	tran_limit decimal(16,2),
	day_limit decimal(16,2),
	status int,
	type int,
	oper_jgm varchar(20),
	oper_gy1 varchar(20),
	oper_gy2 varchar(20)
);

create table ffunc_control_detail (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	func_code varchar(8),
	status int,
	firsttime varchar(20),
	opentime2 varchar(20),
	nexttime varchar(20),
	valid_date varchar(20),
	days int,
	reserve1 int,
	reserve2 int
);

create table fbill_reg (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	bill_type int,
	bill_id varchar(40),
	status int
);

create table fbind_record (
	pk1 varchar(64),
	channelscode varchar(10),
	user_id varchar(20),
	bind_status int,
	bind_date varchar(20),
	unbind_date varchar(20),
	coreuserid varchar(40)
);

create table finfo_chg_rec (
	pk1 varchar(64),
	user_id varchar(20),
	old_mbnum varchar(100),
	new_mbnum varchar(100),
	oper_date varchar(20),
	oper_time varchar(20),
	type int,
	oper_jgm varchar(20),
	oper_gy1 varchar(20),
	oper_gy2 varchar(20),
	memo varchar(500)
);

create table fmb_chg_rec (
	pk1 varchar(64),
	user_id varchar(20),
	old_mbnum varchar(20),
	new_mbnum varchar(20),
	oper_date varchar(20),
	oper_time varchar(20),
	oper_jgm varchar(20),
	oper_gy1 varchar(20),
	oper_gy2 varchar(20),
	memo varchar(200)
);

-- pwd_type 1 login, 2 pay; oper_type 1 change, 2 reset
create table fpwd_chg_rec (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	pwd_type int,
	oper_type int,
	oper_date varchar(20),
	oper_time varchar(20),
	oper_jgm varchar(20),
	oper_gy1 varchar(20),
	oper_gy2 varchar(20)
);

create table fpwd_wrg_rec (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	pwd_type int,
	oper_date varchar(20),
	oper_time varchar(20),
	status int
);

-- 挂失记录: oper_type 1 口头挂失, 2 解挂, 3 正式挂失, 4 ..., 5 补卡
create table frpt_lost_rec (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	old_mbs_num varchar(20),
	new_mbs_num varchar(20) default '',
	oper_type int,
	oper_date varchar(20),
	oper_time varchar(20),
	oper_jgm varchar(20),
	status varchar(2),
	oper_gy1 varchar(20),
	oper_gy2 varchar(20)
);

-- 同一手机的交易进行中 (TranControl)
create table fuser_trans_record (
	pk1 varchar(64),
	mb_num varchar(20),
	status varchar(2),
	opt_time varchar(30),
	demo1 varchar(100),
	demo2 varchar(100),
	key (mb_num)
);

-- ---------------------------------------------------------------- transactions

-- 交易流水: status 0 new/ok ..., chk_status 0 unchecked, 1 checked
create table ftrans_info (
	pk1 varchar(64),
	bill_no varchar(40),
	tran_date varchar(20),
	tran_time varchar(20),
	user_id varchar(20),
	mb_num varchar(20),
	tran_code varchar(8),
	tran_amt decimal(16,2),
	acct_idx int,
	account varchar(40),
	acct_name varchar(100),
	status int,
	cor_billno varchar(40),
	cor_userid varchar(40),
	cor_idx int,
	cor_info varchar(100),
	cor_name varchar(100),
	cor_bank varchar(100),
	cor_date varchar(20),
	charge decimal(16,2),
	tran_note varchar(500),
	chk_status int,
	refund decimal(16,2),
	payflag int,
	fee decimal(16,2),
	memo varchar(500),
	memo2 varchar(500),
	memo3 varchar(500),
	jgm varchar(20),
	reserve1 varchar(100),
	reserve2 varchar(100),
	reserve3 varchar(100),
	key (bill_no),
	key (user_id, tran_date)
);
create table ftrans_info_hst like ftrans_info;
create table ftrans_info_chk like ftrans_info;

-- 上行交易日志 (parseSms)
create table ftrans_log (
	pk1 varchar(64),
	log_type int,
	user_id varchar(20),
	mb_num varchar(20),
	tran_code varchar(8),
	tran_date varchar(20),
	tran_time varchar(20),
	memo varchar(500),
	reg_jgm varchar(20)
);
create table ftrans_log_hst like ftrans_log;

-- 日累计 (tran_flag 0/1)
create table ftran_sum (
	pk1 varchar(64),
	user_id varchar(20),
	tran_code varchar(8),
	tran_date varchar(20),
	amount decimal(16,2),
	tran_flag int,
	key (user_id)
);

create table fbill_rec (
	pk1 varchar(64),
	bill_no varchar(40),
	query_no varchar(40),
	area_id int,
	area_name varchar(100),
	bill_type int,
	bill_name varchar(100),
	bill_id varchar(40),
	user_code varchar(40),
	user_name varchar(100),
	user_type int,
	bill_date varchar(20),
	bill_amt decimal(16,2),
	beg_date varchar(20),
	end_date varchar(20),
	status varchar(20),
	tran_amt decimal(16,2)
);

create table floan_rec (
	bill_no varchar(40),
	status varchar(20)
);

-- 账单平台账单
create table fbill_platf_info (
	pk1 varchar(64),
	bill_no varchar(40),
	platfbill_no varchar(64),
	pay_bill_no varchar(64),
	initiator int,
	bill_type int,
	creator varchar(100),
	payer varchar(200),
	recipient varchar(200),
	pay_type int,
	currency_type int,
	tran_amt decimal(16,2),
	chaege decimal(16,2),
	pay_status int,
	rates decimal(16,4),
	create_date varchar(20),
	create_time varchar(20),
	valid_date varchar(20),
	reserve1 varchar(100),
	reserve2 varchar(100),
	reserve3 varchar(100),
	reg_jgm varchar(20),
	bill_note varchar(500),
	pay_date varchar(20),
	pay_time varchar(20),
	refund_bill_no varchar(40),
	refund_date varchar(20),
	refund_time varchar(20),
	refund_note varchar(500)
);

-- 推送账单
create table fbill_push_down (
	pk1 varchar(64),
	bill_no varchar(40),
	pay_no varchar(64),
	creator varchar(100),
	payermbnum varchar(20),
	user_id varchar(20),
	user_name varchar(100),
	payee varchar(200),
	publicacct varchar(40),
	publicacctname varchar(100),
	clientacct varchar(40),
	clientacctname varchar(100),
	currency_type varchar(10),
	tran_amt decimal(16,2),
	bill_note varchar(500),
	bill_pay_date varchar(20),
	bill_pay_valid_date varchar(20),
	tran_date varchar(20),
	tran_time varchar(20),
	refund_type int,
	refund_amt decimal(16,2),
	refund_note varchar(500),
	status int,
	reg_jgm varchar(20),
	refund_no varchar(40)
);

-- 验证码 (start_date/end_date bound as java.util.Date; read back as "yyyy-MM-dd HH:mm:ss.0")
create table fbill_vertify_code (
	pk1 varchar(64),
	bill_no varchar(40),
	vertify_code varchar(20),
	start_date datetime(1),
	end_date datetime(1)
);

-- 三方渠道授权交易
create table f_extauth_trans (
	pk1 varchar(64),
	channelscode varchar(10),
	ext_bill_no varchar(64),
	inn_bill_no varchar(40),
	tran_date date,
	tran_time varchar(20),
	user_id varchar(20),
	tran_amt decimal(16,2),
	sign_data varchar(1000),
	additional varchar(500),
	autoflag int,
	tran_result int,
	autovaiid int,
	noticeflag int,
	receive_number int,
	memo varchar(500)
);

-- 积分
create table fuser_points (
	bill_no varchar(40),
	tran_date varchar(20),
	tran_time varchar(20),
	user_id varchar(20),
	mb_num varchar(20),
	tran_code varchar(8),
	tran_amt decimal(16,2),
	points int,
	point_date varchar(20),
	point_time varchar(20)
);
create table fuser_points_hst like fuser_points;

-- 余额对账 / 贷款对账 / 贷款催缴 (loaded from notice files)
create table finq_balance (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	mb_type int,
	acct_idx int,
	account varchar(40),
	balance decimal(16,2),
	inq_date varchar(20),
	inq_status int,
	inq_msg varchar(200),
	snd_date varchar(20),
	rec_date varchar(20),
	status int,
	result int,
	memo varchar(500),
	jgm varchar(20)
);

create table floan_check (
	pk1 varchar(64),
	user_id varchar(20),
	mb_num varchar(20),
	mb_type int,
	account varchar(40),
	balance decimal(16,2),
	inq_date varchar(20),
	inq_msg varchar(200),
	snd_date varchar(20),
	rec_date varchar(20),
	status int,
	memo varchar(500),
	jgm varchar(20)
);

create table floan_remind (
	pk1 varchar(64),
	zjlx varchar(4),
	zjhm varchar(40),
	dkzh varchar(40),
	jkrq varchar(20),
	dqrq varchar(20),
	bj decimal(16,2),
	lx decimal(16,2),
	zt int,
	khh varchar(20),
	sjh varchar(20),
	sjlx int,
	tz_date varchar(20),
	bz varchar(200),
	jgm varchar(20)
);

-- 通知文件登记: status 0 new, 1 done
create table fnotice_ctl (
	pk1 varchar(64),
	jym varchar(10),
	filename varchar(200),
	date varchar(20),
	rec_date varchar(20),
	rec_time varchar(20),
	oper_date varchar(20),
	oper_time varchar(20),
	status int
);

-- ---------------------------------------------------------------- service fee

-- 服务费扣费记录: payresult 0 failed, 1 ok, 9 in progress; type 0 old / 1 new agreement
create table fcharge_rec (
	pk1 varchar(40),
	oper_date varchar(20),
	oper_time varchar(20),
	user_id varchar(20),
	mb_number varchar(20),
	user_stat varchar(20),
	user_acct varchar(40),
	paymoney decimal(16,2),
	fftpay decimal(16,2),
	bankpay decimal(16,2),
	valid_date varchar(20),
	payresult int,
	paynote varchar(500),
	reg_jgm varchar(20),
	type varchar(2),
	key (pk1),
	key (user_id)
);
create table fcharge_rec_hst like fcharge_rec;

-- 扣费黑名单: oper_time = failed count
create table fcharge_black (
	user_id varchar(20),
	oper_date varchar(20),
	oper_time int,
	mb_num varchar(20),
	paymoney decimal(16,2),
	reg_jgm varchar(20),
	jgm varchar(20),
	paynote varchar(500)
);

create table fcharge_use (
	user_id varchar(20),
	oper_date varchar(20),
	mb_num varchar(20),
	paymoney decimal(16,2),
	reg_jgm varchar(20),
	jgm varchar(20),
	paynote varchar(500),
	end_date varchar(20)
);

create table fcharge_15fyg (
	pk1 varchar(64),
	jgm varchar(20),
	jgmc varchar(100),
	create_date varchar(20),
	ljfkl varchar(20),
	wsffkl varchar(20),
	liksje decimal(16,2),
	paymoney decimal(16,2),
	bankpay decimal(16,2),
	fftpay decimal(16,2)
);

create table fcharge_15mx (
	pk1 varchar(64),
	reg_jgm varchar(20),
	jgm varchar(20),
	user_id varchar(20),
	user_name varchar(100),
	reg_date varchar(20),
	mb_num varchar(20),
	mbs_num varchar(20),
	create_date varchar(20),
	paymoney decimal(16,2),
	fftmoney decimal(16,2),
	bankmoney decimal(16,2),
	count_charge varchar(20),
	valid_date varchar(20)
);

create table fcharge_76tj (
	pk1 varchar(64),
	jgm varchar(20),
	jgmc varchar(100),
	create_date varchar(20),
	fkl varchar(20),
	paymoney decimal(16,2),
	fftmoney decimal(16,2),
	bank_money decimal(16,2)
);

create table fcharge_fygkwsf (
	pk1 varchar(64),
	reg_jgm varchar(20),
	user_id varchar(20),
	user_name varchar(100),
	reg_date varchar(20),
	mbs_num varchar(20),
	mb_num varchar(20),
	create_date varchar(20),
	item varchar(200),
	paymoney decimal(16,2),
	valid_date varchar(20)
);

-- ---------------------------------------------------------------- reports

create table f_fkltj (
	pk1 varchar(64),
	jgm varchar(20),
	jgmc varchar(100),
	create_date varchar(20),
	zfks varchar(20),
	zxksl varchar(20),
	zygksl varchar(20),
	less15fygkmonth varchar(20),
	more3less15fygkmonth varchar(20),
	less15fygkyear varchar(20),
	more15fygksl varchar(20)
);

create table f_n15fygyear (
	pk1 varchar(64),
	jgm varchar(20),
	jgmc varchar(100),
	create_date varchar(20),
	ljfkl varchar(20),
	ljxkl varchar(20),
	less15 varchar(20),
	more15 varchar(20)
);

create table lessthan15month (
	pk1 varchar(64),
	jgm varchar(20),
	jgmc varchar(100),
	create_date varchar(20),
	m3month varchar(20),
	m4month varchar(20),
	m5month varchar(20),
	m6month varchar(20),
	m7month varchar(20),
	m8month varchar(20),
	m9month varchar(20),
	m10month varchar(20),
	m11month varchar(20),
	m12month varchar(20),
	m13month varchar(20),
	m14month varchar(20)
);

-- 新旧机构对照 (test/excelChargeForJgm)
create table jgmcorinfo (
	old_jgm varchar(20),
	old_jgmc varchar(100),
	new_jgm varchar(20),
	new_jgmc varchar(100)
);

-- rollback self-test of the charge jobs (their test() methods)
create table test (
	a varchar(20),
	b varchar(20),
	c varchar(20)
);

-- ---------------------------------------------------------------- procedure

-- {CALL GET_SN_SEQUENCE(?,?)} in Global.getIndexByID: next value of counter id, 1..9999999
-- then 1 again (ids are yyyyMMdd + 7 or 8 digits); each call is one atomic statement, so
-- concurrent calls never get the same number, and a rollback does not give a number back.
drop procedure if exists get_sn_sequence;
delimiter //
create procedure get_sn_sequence(in p_id int, out p_seq int)
begin
	insert into fsn_sequence (id, seq) values (p_id, last_insert_id(1))
		on duplicate key update seq = last_insert_id(if(seq >= 9999999, 1, seq + 1));
	set p_seq = last_insert_id();
end //
delimiter ;
set foreign_key_checks = 1;
