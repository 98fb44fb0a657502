create table if not exists account (
    account_no varchar(64) primary key,
    amount     decimal(18, 2) not null
);

create table if not exists account_transaction (
    business_key varchar(128) primary key,
    account_no   varchar(64)  not null,
    amount       decimal(18, 2),
    type         varchar(16)  not null,
    status       varchar(16)  not null
);

create table if not exists account_point (
    tx_id      varchar(128) not null,
    account_no varchar(64)  not null,
    point      decimal(18, 2) not null
);
