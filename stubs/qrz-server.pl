#!/usr/bin/perl
# Stand-in for the QRZ XML callsign service, for the tests: an HTTP server on 127.0.0.1 that
# answers GET ?callsign=CALL with that callsign's record from qrz-callsigns.txt beside it, in any
# case, as XML, or with an XML error. It listens on port QRZ_PORT, or on a free one, and prints
# its QRZ_URL. Given a command, it serves while the command runs with QRZ_URL pointed at it, then
# stops and exits with the command's status; without one, it serves until it is stopped.
use strict;
use warnings;
use File::Basename qw(dirname);
use IO::Socket::INET;

my @FIELDS = qw(call fname name addr1 addr2 country);
my %records;
open my $data, '<', dirname(__FILE__) . '/qrz-callsigns.txt' or die "qrz-callsigns.txt: $!\n";
while (<$data>) {
    chomp;
    next if /^#/ || !/\S/;
    my %record;
    @record{@FIELDS} = split /\|/;
    $records{uc $record{call}} = \%record;
}
close $data;

my $server = IO::Socket::INET->new(LocalAddr => '127.0.0.1', LocalPort => $ENV{QRZ_PORT} || 0,
    Listen => 5, ReuseAddr => 1) or die "qrz-server: $@\n";
my $url = 'http://127.0.0.1:' . $server->sockport . '/xml/current/';
print STDERR "QRZ_URL=$url\n";

if (@ARGV) {
    my $pid = fork // die "qrz-server: $!\n";
    if ($pid) {
        close $server;
        $ENV{QRZ_URL} = $url;
        my $status = system @ARGV;
        kill 'TERM', $pid;
        waitpid $pid, 0;
        exit($status == 0 ? 0 : ($status >> 8) || 1);
    }
}
while (my $client = $server->accept) {
    answer($client);
    close $client;
}

sub escape {
    my ($text) = @_;
    $text =~ s/&/&amp;/g;
    $text =~ s/</&lt;/g;
    $text =~ s/>/&gt;/g;
    return $text;
}

sub answer {
    my ($client) = @_;
    my $request = <$client> // return;
    while (my $line = <$client>) { last if $line =~ /^\r?$/ }
    my ($call) = $request =~ /[?&;]callsign=([^&;\s]*)/;
    $call = uc(($call // '') =~ s/\+/ /gr =~ s/%([0-9A-Fa-f]{2})/chr hex $1/ger);
    my $record = $records{$call};
    my $body = $record
        ? "<Callsign>\n" . join('', map { "<$_>" . escape($record->{$_}) . "</$_>\n" } @FIELDS)
            . "</Callsign>\n"
        : '<Session><Error>' . ($call eq '' ? 'No callsign given' : 'Not found: ' . escape($call))
            . "</Error></Session>\n";
    $body = qq{<?xml version="1.0" ?>\n<QRZDatabase>\n$body</QRZDatabase>\n};
    print $client "HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: "
        . length($body) . "\r\nConnection: close\r\n\r\n$body";
}
