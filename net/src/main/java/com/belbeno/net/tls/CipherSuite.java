/*
 * Catalogues TLS cipher suites as enum constants, each pairing its numeric identifier with the set
 * of protocol versions it may be used under. Constants given only an identifier get
 * TLSProtocolVersion.ALL_VERSIONS through the one-argument constructor, and the two signalling
 * constants get an empty set. Once every constant exists, class initialization builds two lookups:
 * identifier to constant, and protocol version to the suites whose set contains that version.
 * forIdentifier and forProtocol only read those prebuilt maps, so after class loading no lookup
 * scans the constants.
 */
package com.belbeno.net.tls;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Definitions of TLS cipher suites and the protocol versions that support them.
 *
 */
public enum CipherSuite
{
    /**
     * Identifier 0, built with the one-argument constructor, so its version set is ALL_VERSIONS.
     * The same holds for every constant here that passes only a number, while a second argument
     * replaces that default.
     */
    TLS_NULL_WITH_NULL_NULL(0),
    TLS_RSA_WITH_NULL_MD5(1),
    TLS_RSA_WITH_NULL_SHA(2),
    TLS_RSA_EXPORT_WITH_RC4_40_MD5(3),
    TLS_RSA_WITH_RC4_128_MD5(4),
    TLS_RSA_WITH_RC4_128_SHA(5),
    TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5(6),
    TLS_RSA_WITH_IDEA_CBC_SHA(7),
    TLS_RSA_EXPORT_WITH_DES40_CBC_SHA(8),
    TLS_RSA_WITH_DES_CBC_SHA(9),
    TLS_RSA_WITH_3DES_EDE_CBC_SHA(10),
    TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA(11),
    TLS_DH_DSS_WITH_DES_CBC_SHA(12),
    TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA(13),
    TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA(14),
    TLS_DH_RSA_WITH_DES_CBC_SHA(15),
    TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA(16),
    TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA(17),
    TLS_DHE_DSS_WITH_DES_CBC_SHA(18),
    TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA(19),
    TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA(20),
    TLS_DHE_RSA_WITH_DES_CBC_SHA(21),
    TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA(22),
    TLS_DH_anon_EXPORT_WITH_RC4_40_MD5(23),
    TLS_DH_anon_WITH_RC4_128_MD5(24),
    TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA(25),
    TLS_DH_anon_WITH_DES_CBC_SHA(26),
    TLS_DH_anon_WITH_3DES_EDE_CBC_SHA(27),
    //Fortezza, SSL only
    SSL_FORTEZZA_KEA_WITH_NULL_SHA(28, TLSProtocolVersion.SSL_ONLY),
    /**
     * Both Fortezza entries pass SSL_ONLY, so forProtocol(v) contains them only for the versions
     * that set holds.
     */
    SSL_FORTEZZA_KEA_WITH_FORTEZZA_CBC_SHA(29, TLSProtocolVersion.SSL_ONLY),

    //Kerberos
    TLS_KRB5_WITH_DES_CBC_SHA(30),
    TLS_KRB5_WITH_3DES_EDE_CBC_SHA(31),
    TLS_KRB5_WITH_RC4_128_SHA(32),
    TLS_KRB5_WITH_IDEA_CBC_SHA(33),
    TLS_KRB5_WITH_DES_CBC_MD5(34),
    TLS_KRB5_WITH_3DES_EDE_CBC_MD5(35),
    TLS_KRB5_WITH_RC4_128_MD5(36),
    TLS_KRB5_WITH_IDEA_CBC_MD5(37),
    TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA(38),
    TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA(39),
    TLS_KRB5_EXPORT_WITH_RC4_40_SHA(40),
    TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5(41),
    TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5(42),
    TLS_KRB5_EXPORT_WITH_RC4_40_MD5(43),

    //PSK with null encryption
    TLS_PSK_WITH_NULL_SHA(44),
    TLS_DHE_PSK_WITH_NULL_SHA(45),
    TLS_RSA_PSK_WITH_NULL_SHA(46),

    //AES
    TLS_RSA_WITH_AES_128_CBC_SHA(47),
    TLS_DH_DSS_WITH_AES_128_CBC_SHA(48),
    TLS_DH_RSA_WITH_AES_128_CBC_SHA(49),
    TLS_DHE_DSS_WITH_AES_128_CBC_SHA(50),
    TLS_DHE_RSA_WITH_AES_128_CBC_SHA(51),
    TLS_DH_anon_WITH_AES_128_CBC_SHA(52),
    TLS_RSA_WITH_AES_256_CBC_SHA(53),
    TLS_DH_DSS_WITH_AES_256_CBC_SHA(54),
    TLS_DH_RSA_WITH_AES_256_CBC_SHA(55),
    TLS_DHE_DSS_WITH_AES_256_CBC_SHA(56),
    TLS_DHE_RSA_WITH_AES_256_CBC_SHA(57),
    TLS_DH_anon_WITH_AES_256_CBC_SHA(58),

    //Draft ECC
    TLS_ECDH_ECDSA_WITH_NULL_SHA_DRAFT(71),
    TLS_ECDH_ECDSA_WITH_RC4_128_SHA_DRAFT(72),
    TLS_ECDH_ECDSA_WITH_DES_CBC_SHA(73),
    TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA_DRAFT(74),
    TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA_DRAFT(75),
    TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA_DRAFT(76),

    //Export 1024
    TLS_RSA_EXPORT1024_WITH_RC4_56_MD5(96),
    TLS_RSA_EXPORT1024_WITH_RC2_CBC_56_MD5(97),
    TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA(98),
    TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA(99),
    TLS_RSA_EXPORT1024_WITH_RC4_56_SHA(100),
    TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA(101),
    TLS_DHE_DSS_WITH_RC4_128_SHA(102),

    //GOST
    TLS_GOSTR341094_WITH_28147_CNT_IMIT(128),
    TLS_GOSTR341001_WITH_28147_CNT_IMIT(129),
    TLS_GOSTR341094_WITH_NULL_GOSTR3411(130),
    TLS_GOSTR341001_WITH_NULL_GOSTR3411(131),

    //Camellia
    TLS_RSA_WITH_CAMELLIA_128_CBC_SHA(65),
    TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA(66),
    TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA(67),
    TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA(68),
    TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA(69),
    TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA(70),
    TLS_RSA_WITH_CAMELLIA_256_CBC_SHA(132),
    TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA(133),
    TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA(134),
    TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA(135),
    TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA(136),
    TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA(137),

    //Camellia, TLS 1.2
    TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256(186, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256(187, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256(188, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256(189, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256(190, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256(191, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256(192, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256(193, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256(194, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256(195, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256(196, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256(197, TLSProtocolVersion.TLS12_AND_UP),

    //SEED
    TLS_RSA_WITH_SEED_CBC_SHA(150),
    TLS_DH_DSS_WITH_SEED_CBC_SHA(151),
    TLS_DH_RSA_WITH_SEED_CBC_SHA(152),
    TLS_DHE_DSS_WITH_SEED_CBC_SHA(153),
    TLS_DHE_RSA_WITH_SEED_CBC_SHA(154),
    TLS_DH_anon_WITH_SEED_CBC_SHA(155),

    //Pre-Shared Key (PSK)
    TLS_PSK_WITH_RC4_128_SHA(138),
    TLS_PSK_WITH_3DES_EDE_CBC_SHA(139),
    TLS_PSK_WITH_AES_128_CBC_SHA(140),
    TLS_PSK_WITH_AES_256_CBC_SHA(141),
    TLS_DHE_PSK_WITH_RC4_128_SHA(142),
    TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA(143),
    TLS_DHE_PSK_WITH_AES_128_CBC_SHA(144),
    TLS_DHE_PSK_WITH_AES_256_CBC_SHA(145),
    TLS_RSA_PSK_WITH_RC4_128_SHA(146),
    TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA(147),
    TLS_RSA_PSK_WITH_AES_128_CBC_SHA(148),
    TLS_RSA_PSK_WITH_AES_256_CBC_SHA(149),

    //ECC
    TLS_ECDH_ECDSA_WITH_NULL_SHA(49153),
    TLS_ECDH_ECDSA_WITH_RC4_128_SHA(49154),
    TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA(49155),
    TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA(49156),
    TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA(49157),
    TLS_ECDHE_ECDSA_WITH_NULL_SHA(49158),
    TLS_ECDHE_ECDSA_WITH_RC4_128_SHA(49159),
    TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA(49160),
    TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA(49161),
    TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA(49162),
    TLS_ECDH_RSA_WITH_NULL_SHA(49163),
    TLS_ECDH_RSA_WITH_RC4_128_SHA(49164),
    TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA(49165),
    TLS_ECDH_RSA_WITH_AES_128_CBC_SHA(49166),
    TLS_ECDH_RSA_WITH_AES_256_CBC_SHA(49167),
    TLS_ECDHE_RSA_WITH_NULL_SHA(49168),
    TLS_ECDHE_RSA_WITH_RC4_128_SHA(49169),
    TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA(49170),
    TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA(49171),
    TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA(49172),
    TLS_ECDH_anon_WITH_NULL_SHA(49173),
    TLS_ECDH_anon_WITH_RC4_128_SHA(49174),
    TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA(49175),
    TLS_ECDH_anon_WITH_AES_128_CBC_SHA(49176),
    TLS_ECDH_anon_WITH_AES_256_CBC_SHA(49177),

    //SRP
    TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA(49178),
    TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA(49179),
    TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA(49180),
    TLS_SRP_SHA_WITH_AES_128_CBC_SHA(49181),
    TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA(49182),
    TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA(49183),
    TLS_SRP_SHA_WITH_AES_256_CBC_SHA(49184),
    TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA(49185),
    TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA(49186),

    //SHA-256, TLS 1.2
    TLS_RSA_WITH_NULL_SHA256(59, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_WITH_AES_128_CBC_SHA256(60, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_WITH_AES_256_CBC_SHA256(61, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_DSS_WITH_AES_128_CBC_SHA256(62, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_RSA_WITH_AES_128_CBC_SHA256(63, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_DSS_WITH_AES_128_CBC_SHA256(64, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_AES_128_CBC_SHA256(103, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_DSS_WITH_AES_256_CBC_SHA256(104, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_RSA_WITH_AES_256_CBC_SHA256(105, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_DSS_WITH_AES_256_CBC_SHA256(106, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_AES_256_CBC_SHA256(107, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_anon_WITH_AES_128_CBC_SHA256(108, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_anon_WITH_AES_256_CBC_SHA256(109, TLSProtocolVersion.TLS12_AND_UP),

    //AES GCM
    //RSA, DH
    TLS_RSA_WITH_AES_128_GCM_SHA256(156, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_WITH_AES_256_GCM_SHA384(157, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_AES_128_GCM_SHA256(158, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_AES_256_GCM_SHA384(159, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_RSA_WITH_AES_128_GCM_SHA256(160, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_RSA_WITH_AES_256_GCM_SHA384(161, TLSProtocolVersion.TLS12_AND_UP),

    //DSS
    TLS_DHE_DSS_WITH_AES_128_GCM_SHA256(162, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_DSS_WITH_AES_256_GCM_SHA384(163, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_DSS_WITH_AES_128_GCM_SHA256(164, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_DSS_WITH_AES_256_GCM_SHA384(165, TLSProtocolVersion.TLS12_AND_UP),

    //DH_anon
    TLS_DH_anon_WITH_AES_128_GCM_SHA256(166, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_anon_WITH_AES_256_GCM_SHA384(167, TLSProtocolVersion.TLS12_AND_UP),

    //ECC with SHA-256/384
    TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256(49187, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384(49188, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256(49189, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384(49190, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256(49191, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384(49192, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256(49193, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384(49194, TLSProtocolVersion.TLS12_AND_UP),

    //ECDHE, ECDSA
    TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256(49195, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384(49196, TLSProtocolVersion.TLS12_AND_UP),
    //ECDH, ECDSA
    TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256(49197, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384(49198, TLSProtocolVersion.TLS12_AND_UP),
    //ECDHE, RSA
    TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256(49199, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384(49200, TLSProtocolVersion.TLS12_AND_UP),
    //ECDH, RSA
    TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256(49201, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384(49202, TLSProtocolVersion.TLS12_AND_UP),

    //PSK GCM
    //PSK
    TLS_PSK_WITH_AES_128_GCM_SHA256(168, TLSProtocolVersion.TLS12_AND_UP),
    TLS_PSK_WITH_AES_256_GCM_SHA384(169, TLSProtocolVersion.TLS12_AND_UP),
    //DHE PSK
    TLS_DHE_PSK_WITH_AES_128_GCM_SHA256(170, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_PSK_WITH_AES_256_GCM_SHA384(171, TLSProtocolVersion.TLS12_AND_UP),
    //RSA PSK
    TLS_RSA_PSK_WITH_AES_128_GCM_SHA256(172, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_PSK_WITH_AES_256_GCM_SHA384(173, TLSProtocolVersion.TLS12_AND_UP),

    //PSK with SHA-256/384
    TLS_PSK_WITH_AES_128_CBC_SHA256(174, TLSProtocolVersion.ALL_VERSIONS),
    TLS_PSK_WITH_AES_256_CBC_SHA384(175, TLSProtocolVersion.ALL_VERSIONS),
    TLS_PSK_WITH_NULL_SHA256(176, TLSProtocolVersion.ALL_VERSIONS),
    TLS_PSK_WITH_NULL_SHA384(177, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_PSK_WITH_AES_128_CBC_SHA256(178, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_PSK_WITH_AES_256_CBC_SHA384(179, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_PSK_WITH_NULL_SHA256(180, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_PSK_WITH_NULL_SHA384(181, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_PSK_WITH_AES_128_CBC_SHA256(182, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_PSK_WITH_AES_256_CBC_SHA384(183, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_PSK_WITH_NULL_SHA256(184, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_PSK_WITH_NULL_SHA384(185, TLSProtocolVersion.ALL_VERSIONS),

    //ECDHE PSK
    TLS_ECDHE_PSK_WITH_RC4_128_SHA(49203, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA(49204, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA(49205, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA(49206, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256(49207, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384(49208, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_NULL_SHA(49209, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_NULL_SHA256(49210, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_NULL_SHA384(49211, TLSProtocolVersion.ALL_VERSIONS),

    //SCSV, Renegotiation Indication Extension
    TLS_EMPTY_RENEGOTIATION_INFO_SCSV(255, Collections.EMPTY_SET),

    //ARIA
    TLS_RSA_WITH_ARIA_128_CBC_SHA256(49212, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_WITH_ARIA_256_CBC_SHA384(49213, TLSProtocolVersion.ALL_VERSIONS),

    TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256(49214, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384(49215, TLSProtocolVersion.ALL_VERSIONS),

    TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256(49216, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384(49217, TLSProtocolVersion.ALL_VERSIONS),

    TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256(49218, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384(49219, TLSProtocolVersion.ALL_VERSIONS),

    TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256(49220, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384(49221, TLSProtocolVersion.ALL_VERSIONS),

    TLS_DH_anon_WITH_ARIA_128_CBC_SHA256(49222, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DH_anon_WITH_ARIA_256_CBC_SHA384(49223, TLSProtocolVersion.ALL_VERSIONS),

    TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256(49224, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384(49225, TLSProtocolVersion.ALL_VERSIONS),

    TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256(49226, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384(49227, TLSProtocolVersion.ALL_VERSIONS),

    TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256(49228, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384(49229, TLSProtocolVersion.ALL_VERSIONS),

    TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256(49230, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384(49231, TLSProtocolVersion.ALL_VERSIONS),

    TLS_RSA_WITH_ARIA_128_GCM_SHA256(49232, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_WITH_ARIA_256_GCM_SHA384(49233, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256(49234, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384(49235, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256(49236, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384(49237, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256(49238, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384(49239, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256(49240, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384(49241, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DH_anon_WITH_ARIA_128_GCM_SHA256(49242, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_anon_WITH_ARIA_256_GCM_SHA384(49243, TLSProtocolVersion.TLS12_AND_UP),

    TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256(49244, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384(49245, TLSProtocolVersion.TLS12_AND_UP),

    TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256(49246, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384(49247, TLSProtocolVersion.TLS12_AND_UP),

    TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256(49248, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384(49249, TLSProtocolVersion.TLS12_AND_UP),

    TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256(49250, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384(49251, TLSProtocolVersion.TLS12_AND_UP),

    /**
     * The PSK ARIA CBC pairs return to ALL_VERSIONS, and the GCM pairs from 49258 to 49263 return
     * to TLS12_AND_UP, keeping the same mode-based split.
     */
    TLS_PSK_WITH_ARIA_128_CBC_SHA256(49252, TLSProtocolVersion.ALL_VERSIONS),
    TLS_PSK_WITH_ARIA_256_CBC_SHA384(49253, TLSProtocolVersion.ALL_VERSIONS),

    TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256(49254, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384(49255, TLSProtocolVersion.ALL_VERSIONS),

    TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256(49256, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384(49257, TLSProtocolVersion.ALL_VERSIONS),

    TLS_PSK_WITH_ARIA_128_GCM_SHA256(49258, TLSProtocolVersion.TLS12_AND_UP),
    TLS_PSK_WITH_ARIA_256_GCM_SHA384(49259, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256(49260, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384(49261, TLSProtocolVersion.TLS12_AND_UP),

    TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256(49262, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384(49263, TLSProtocolVersion.TLS12_AND_UP),

    TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256(49264, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384(49265, TLSProtocolVersion.ALL_VERSIONS),

    //Camellia CBC with SHA-256/384
    TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256(49266, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384(49267, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256(49268, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384(49269, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256(49270, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384(49271, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256(49272, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384(49273, TLSProtocolVersion.ALL_VERSIONS),

    //Camellia GCM, TLS 1.2
    TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256(49274, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384(49275, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256(49276, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384(49277, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256(49278, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384(49279, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256(49280, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384(49281, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256(49282, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384(49283, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256(49284, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384(49285, TLSProtocolVersion.TLS12_AND_UP),

    TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256(49286, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384(49287, TLSProtocolVersion.TLS12_AND_UP),

    TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256(49288, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384(49289, TLSProtocolVersion.TLS12_AND_UP),

    TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256(49290, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384(49291, TLSProtocolVersion.TLS12_AND_UP),

    TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256(49292, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384(49293, TLSProtocolVersion.TLS12_AND_UP),

    TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256(49294, TLSProtocolVersion.TLS12_AND_UP),
    TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384(49295, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256(49296, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384(49297, TLSProtocolVersion.TLS12_AND_UP),

    TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256(49298, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384(49299, TLSProtocolVersion.TLS12_AND_UP),

    /**
     * PSK Camellia CBC pairs pass ALL_VERSIONS, unlike the PSK Camellia GCM pairs just above.
     */
    TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256(49300, TLSProtocolVersion.ALL_VERSIONS),
    TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384(49301, TLSProtocolVersion.ALL_VERSIONS),

    TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256(49302, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384(49303, TLSProtocolVersion.ALL_VERSIONS),

    TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256(49304, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384(49305, TLSProtocolVersion.ALL_VERSIONS),

    TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256(49306, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384(49307, TLSProtocolVersion.ALL_VERSIONS),

    //AES CCM and CCM-8
    TLS_RSA_WITH_AES_128_CCM(49308, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_WITH_AES_256_CCM(49309, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DHE_RSA_WITH_AES_128_CCM(49310, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_AES_256_CCM(49311, TLSProtocolVersion.TLS12_AND_UP),

    TLS_RSA_WITH_AES_128_CCM_8(49312, TLSProtocolVersion.TLS12_AND_UP),
    TLS_RSA_WITH_AES_256_CCM_8(49313, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DHE_RSA_WITH_AES_128_CCM_8(49314, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_AES_256_CCM_8(49315, TLSProtocolVersion.TLS12_AND_UP),

    TLS_PSK_WITH_AES_128_CCM(49316, TLSProtocolVersion.TLS12_AND_UP),
    TLS_PSK_WITH_AES_256_CCM(49317, TLSProtocolVersion.TLS12_AND_UP),

    TLS_DHE_PSK_WITH_AES_128_CCM(49318, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_PSK_WITH_AES_256_CCM(49319, TLSProtocolVersion.TLS12_AND_UP),

    TLS_PSK_WITH_AES_128_CCM_8(49320, TLSProtocolVersion.TLS12_AND_UP),
    TLS_PSK_WITH_AES_256_CCM_8(49321, TLSProtocolVersion.TLS12_AND_UP),

    TLS_PSK_DHE_WITH_AES_128_CCM_8(49322, TLSProtocolVersion.TLS12_AND_UP),
    TLS_PSK_DHE_WITH_AES_256_CCM_8(49323, TLSProtocolVersion.TLS12_AND_UP),

    //ChaCha20-Poly1305
    TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256(52243, TLSProtocolVersion.TLS12_AND_UP),
    TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256(52244, TLSProtocolVersion.TLS12_AND_UP),
    TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256(52245, TLSProtocolVersion.TLS12_AND_UP),

    //Salsa20
    TLS_RSA_WITH_ESTREAM_SALSA20_SHA1(58384, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_WITH_SALSA20_SHA1(58385, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_RSA_WITH_ESTREAM_SALSA20_SHA1(58386, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_RSA_WITH_SALSA20_SHA1(58387, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_ECDSA_WITH_ESTREAM_SALSA20_SHA1(58388, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_ECDSA_WITH_SALSA20_SHA1(58389, TLSProtocolVersion.ALL_VERSIONS),
    TLS_PSK_WITH_ESTREAM_SALSA20_SHA1(58390, TLSProtocolVersion.ALL_VERSIONS),
    TLS_PSK_WITH_SALSA20_SHA1(58391, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_ESTREAM_SALSA20_SHA1(58392, TLSProtocolVersion.ALL_VERSIONS),
    TLS_ECDHE_PSK_WITH_SALSA20_SHA1(58393, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_PSK_WITH_ESTREAM_SALSA20_SHA1(58394, TLSProtocolVersion.ALL_VERSIONS),
    TLS_RSA_PSK_WITH_SALSA20_SHA1(58395, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_PSK_WITH_ESTREAM_SALSA20_SHA1(58396, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_PSK_WITH_SALSA20_SHA1(58397, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_RSA_WITH_ESTREAM_SALSA20_SHA1(58398, TLSProtocolVersion.ALL_VERSIONS),
    TLS_DHE_RSA_WITH_SALSA20_SHA1(58399, TLSProtocolVersion.ALL_VERSIONS),

    //Fallback SCSV
    TLS_FALLBACK_SCSV(22016, Collections.EMPTY_SET);


    // map of identifier to CipherSuite.  Needed because the identifier does not immediately map ordinal.
    private static final Map<Integer, CipherSuite> CIPHER_ID_TO_ENUM = EnumSet.allOf(CipherSuite.class)
            .stream().collect(Collectors.toMap(CipherSuite::getIdentifier, Function.identity()));

    // Map containing pre-compiled sets for recall by protocol version
    private static final Map<TLSProtocolVersion, Set<CipherSuite>> PROTOCOL_TO_CIPHER_SUITES;
    static {
        // EnumMap keeps one slot per TLSProtocolVersion constant, and the loop fills every slot.
        // forProtocol therefore returns a set for any non-null version, which is empty when no
        // suite supports that version.
        PROTOCOL_TO_CIPHER_SUITES = new EnumMap<>(TLSProtocolVersion.class);
        // Runs after all enum constants and after CIPHER_ID_TO_ENUM, because an enum's static
        // initializers run in textual order once the constants exist. Enum constructors may not
        // read these static fields, so the tables cannot be filled from there.
        for (final TLSProtocolVersion protocol : EnumSet.allOf(TLSProtocolVersion.class)) {
            // Each version costs one pass over all constants through isProtocolSupported. The two
            // SCSV constants hold an empty set, so they are left out of every version's set. The
            // set from Collectors.toSet is stored and later handed out without wrapping.
            PROTOCOL_TO_CIPHER_SUITES.put(protocol, EnumSet.allOf(CipherSuite.class).stream()
                    .filter(cs -> cs.isProtocolSupported(protocol)).collect(Collectors.toSet()));
        }
    }

    /* Public Interface */
    /**
     * Find the correct {@link CipherSuite} for the specified supported protocol version
     * @param protocol The protocol version to find the valid cipher suites for.
     * @return The set of {@link CipherSuite} supported by this protocol version.
     */
    public static Set<CipherSuite> forProtocol(TLSProtocolVersion protocol)
    {
        // Returns the same set object on every call for a given version. EnumMap.get returns null
        // for a null argument rather than throwing. Example: forProtocol(v) contains
        // TLS_NULL_WITH_NULL_NULL exactly when ALL_VERSIONS contains v.
        return PROTOCOL_TO_CIPHER_SUITES.get(protocol);
    }

    /**
     * Find the CipherSuite whose getIdentifier() method returns the specified value. If none exist, return null.
     * @param identifier The IANA identifier of the cipher suite.
     * @return The matching {@link CipherSuite}, or {@code null} if there is none.
     */
    public static CipherSuite forIdentifier(int identifier) {
        // The int is boxed to Integer for the map lookup. 47 gives TLS_RSA_WITH_AES_128_CBC_SHA,
        // and 59 gives TLS_RSA_WITH_NULL_SHA256 although it is declared far later. An unassigned
        // value such as 60000 gives null, so callers must handle a null result.
        return CIPHER_ID_TO_ENUM.get(identifier);
    }

    // The IANA assigned identifier which is used to perform the TLS handshake negotiation
    private final int m_id;

    /**
     * @return The assigned IANA identifier which is used in the TLS handshake negotiation.
     */
    public int getIdentifier() {
        // Returns the number given at construction, which is also the key in CIPHER_ID_TO_ENUM.
        // Because class initialization completes only with unique keys,
        // forIdentifier(s.getIdentifier()) returns s for every constant s.
        return m_id;
    }

    // Identifies if the IANA identifier is part of cipher suite negotiation and is not part of any specific cipher set
    public boolean isSignalingCipherSuiteValue() {
        // True for exactly the two constants built with Collections.EMPTY_SET. Those constants
        // also return false from isProtocolSupported for every version, so they never appear in a
        // forProtocol set and can only be recognised by identity here. A new signalling constant
        // would have to be added to this check too.
        return this == TLS_EMPTY_RENEGOTIATION_INFO_SCSV ||
                this == TLS_FALLBACK_SCSV;
    }

    /**
     * Holds the set reference exactly as passed, with no copy. Many constants share the same
     * TLSProtocolVersion set object, so that object's contents decide membership for all of them
     * at once.
     */
    private final Set<TLSProtocolVersion> m_supportedProtocols;
    /**
     * Is the cipher supported given the specified protocol version?
     * @param protocol The version of the protocol to check support for.
     * @return {@code true} if the specified cipher is supported by the protocol, {@code false} otherwise.
     */
    public boolean isProtocolSupported(TLSProtocolVersion protocol) {
        // A plain membership test on the stored set. For the SCSV constants the empty set makes
        // the result false for any version.
        return m_supportedProtocols.contains(protocol);
    }


    /**
     * Enum constructor for cipher suites which are supported by all TLS protocol versions
     * @param identifier The IANA Identifier for the cipher suite.
     */
    CipherSuite(int identifier) {
        // Delegates so that both constructors share the null check and the field assignments, with
        // ALL_VERSIONS as the version set.
        this(identifier, TLSProtocolVersion.ALL_VERSIONS);
    }

    /**
     * Enum constructor for cipher suites which are only supported by specific protocol versions.
     * @param identifier The IANA identifier for the cipher suite.
     * @param supportedProtocols The set of protocol versions which support this cipher suite.
     */
    CipherSuite(int identifier, Set<TLSProtocolVersion> supportedProtocols) {
        // A constant passing null fails here with NullPointerException during enum initialization.
        // Otherwise the failure would surface later inside isProtocolSupported while
        // PROTOCOL_TO_CIPHER_SUITES is being built.
        Objects.requireNonNull(supportedProtocols);

        // The identifier is stored without checks. Uniqueness is enforced only when
        // CIPHER_ID_TO_ENUM is built: Collectors.toMap throws IllegalStateException on a repeated
        // key, and the enum then fails to initialize.
        m_id = identifier;
        m_supportedProtocols = supportedProtocols;
    }
}
