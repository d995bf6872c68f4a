# Asks a ham radio callsign service for its records.
package HamScrape;
use strict;
use warnings;
use HTTP::Tiny;
use Exporter 'import';
our @EXPORT = qw(QRZxml);

# The QRZ XML callsign service; the setting QRZ_URL points elsewhere.
my $QRZ = 'https://xmldata.qrz.com/xml/current/';

# Returns the XML that the service answers for the callsign: its record, or the service's error.
sub QRZxml {
    my ($callsign) = @_;
    my $http = HTTP::Tiny->new;
    my $response = $http->get(($ENV{QRZ_URL} || $QRZ) . '?'
        . $http->www_form_urlencode({ callsign => $callsign }));
    die "QRZ: $response->{status} $response->{reason}\n" unless $response->{success};
    return $response->{content};
}

1;
