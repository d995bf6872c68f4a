# Puts thousands separators into a few numbers and prints them.
foreach my $number (1234, -9876543, 1234567.891) {
    my $text = $number;
    1 while $text =~ s/^(-?\d+)(\d{3})/$1,$2/;
    print "$number: $text\n";
}
