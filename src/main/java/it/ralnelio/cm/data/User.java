/*
 * Maps a login account to a USER row; its authorities live in the USER_AUTHORITIES table, joined
 * on USER_ID and loaded eagerly with the account.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/**
 * A login account (table USER, V2_5_0 and V2_5_6). The password is a bcrypt hash; system users
 * cannot be disabled or deleted.
 */
@Entity
@Table(name = "USER")
@Data
@NoArgsConstructor
public class User {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String username;
	/**
	 * Jackson skips this field both when writing and reading JSON, so the password changes only
	 * through the constructor or setter.
	 */
	@JsonIgnore
	private String password;
	@Column(name = "USER_TIME")
	private DateTime time;
	@Column(name = "LAST_UPDATE")
	private DateTime lastUpdate;
	/**
	 * A new user starts enabled, while the other status flags start false.
	 */
	@Column(name = "ENABLED")
	private boolean accountEnabled = true;
	private boolean expired;
	@Column(name = "CREDENTIALS_EXPIRED")
	private boolean credentialsExpired;
	private boolean locked;
	@Column(name = "SYSTEM")
	private boolean systemUser;
	/**
	 * Each authority is stored by its enum constant name in AUTHORITY, so renaming a constant
	 * leaves existing rows unreadable.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "USER_AUTHORITIES", joinColumns = @JoinColumn(name = "USER_ID"))
	@Column(name = "AUTHORITY")
	@Enumerated(EnumType.STRING)
	private List<Authority> authorities = new ArrayList<>();

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
