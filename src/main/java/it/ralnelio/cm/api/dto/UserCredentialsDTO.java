package it.ralnelio.cm.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of POST /v3/auth/login and /v3/auth/refresh. A module "mobile" asks for the longer token
 * expiry.
 */
@NoArgsConstructor
@XmlRootElement
public @Getter @Setter class UserCredentialsDTO {

    private String username;
    private String password;
    private String module;
}
