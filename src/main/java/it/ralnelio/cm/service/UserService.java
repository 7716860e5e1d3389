/*
 * Creates, updates, deletes and looks up users through UserRepository, encoding passwords with the
 * injected PasswordEncoder. create overwrites the id and timestamps and makes sure a user has at
 * least the USER authority before saving. update loads the stored user and copies the caller's
 * username, password, enabled flag and authorities onto it. It refuses any edit of the user named
 * "support", and refuses changes that would disable a system user or leave one without ADMIN.
 * delete refuses system users, and the read methods validate their arguments with Guava checks
 * before going to the repository.
 */
package it.ralnelio.cm.service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;

import it.ralnelio.cm.data.Authority;
import it.ralnelio.cm.data.User;
import it.ralnelio.cm.exception.SystemUserException;
import it.ralnelio.cm.repository.UserRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService {

    @Autowired private PasswordEncoder passwordEncoder;
    @Autowired private UserRepository userRepository;

    @Transactional
    public User create(final User u) {

        checkNotNull(u);

        // Any id, creation time or last-update value sent by the caller is replaced, so these
        // fields always come from this method.
        u.setId(0L);
        // Only the encoder's output is stored; update re-encodes only when a new non-empty
        // password arrives.
        u.setPassword(passwordEncoder.encode(u.getPassword()));
        u.setTime(DateTime.now());
        u.setLastUpdate(null);
        // Null and empty authorities both end as a list holding just USER, while a non-empty list
        // is kept as given, even if it lacks USER.
        if (u.getAuthorities() == null || u.getAuthorities().isEmpty()) {
            if (u.getAuthorities() == null) {
                u.setAuthorities(new ArrayList<>());
            }
            u.getAuthorities().add(Authority.USER);
        }

        return userRepository.save(u);
    }

    @Transactional
    public User update(final User u) throws SystemUserException {

        checkNotNull(u);

        User old = null;
        // A null or non-positive id skips the lookup, and an id with no stored row returns null,
        // so both cases fail the checkNotNull below with a NullPointerException.
        if (u.getId() != null && u.getId() > 0) {
            old = userRepository.findOne(u.getId());
        }
        checkNotNull(old);

        // The check reads the stored username before the new one is copied, so a request that also
        // renames "support" is still refused.
        if (Objects.equals(old.getUsername(), "support")) {
            throw new SystemUserException("Can't edit user 'support'");
        }

        old.setUsername(u.getUsername());
        // A null or empty password keeps the existing hash.
        if (!Strings.isNullOrEmpty(u.getPassword())) {
            old.setPassword(passwordEncoder.encode(u.getPassword()));
        }
        // This runs after username and password are set on the loaded user but before the save
        // call, so this method saves nothing when it throws.
        if (old.isSystemUser() && !u.isAccountEnabled()) {
            throw new SystemUserException("Can't disable a system user");
        }
        old.setAccountEnabled(u.isAccountEnabled());
        // Null authorities become an empty list, which for a system user always trips the ADMIN
        // check below.
        old.setAuthorities(u.getAuthorities() != null ? u.getAuthorities() : Collections.<Authority>emptyList());
        // Example: a system user sent with authorities [USER] gives noneMatch true, so a
        // SystemUserException without a message is thrown.
        if (old.isSystemUser() && old.getAuthorities().stream().noneMatch(authority -> Objects.equals(authority, Authority.ADMIN))) {
            throw new SystemUserException();
        }

        old.setLastUpdate(DateTime.now());

        return userRepository.save(old);
    }

    public boolean delete(final long userId) throws SystemUserException {
        // Non-positive ids throw IllegalArgumentException, while an id with no stored user returns
        // false instead of throwing.
        checkArgument(userId > 0);

        final User old = userRepository.findOne(userId);
        if (old != null) {
            if (old.isSystemUser()) {
                throw new SystemUserException("Can't remove a system user");
            }
            userRepository.delete(userId);
            return true;
        }

        return false;
    }

    public Page<User> getAll(final int pageNum, final int pageSize) {
        checkArgument(pageNum >= 0);
        checkArgument(pageSize >= 0);

        // Page numbers are zero-based Spring Data page indexes, and the results are sorted by
        // username ascending.
        return userRepository.findAll(new PageRequest(pageNum, pageSize, UserRepository.OrderBy.usernameAsc()));
    }

    public User get(final long userId) {
        checkArgument(userId > 0);

        return userRepository.findOne(userId);
    }

    public User getByUsername(final String username) {
        checkArgument(!Strings.isNullOrEmpty(username));

        return userRepository.findByUsername(username);
    }
}
